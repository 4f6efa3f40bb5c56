/*
 * Robolectric tests of LauncherActivity's path from launch to GameActivity for the three delivery
 * types. Each test clears the app singletons, gives the device an external storage dir for the OBB
 * folder and the unpacked data, and makes async tasks run on the calling thread, so validation and
 * unpacking finish inside the launch. Expansion-file progress is set up through the "DownPrefFile"
 * preferences and files written into getObbDir(). The external server is a local HttpServer, and
 * intent services the screen starts are run by hand. Assertions read the status text, started
 * activities and services, unpacked files and the stored validated flag.
 */
package com.evsavex.sanitarium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evsavex.downloader.DefaultDownloaderService;
import com.evsavex.downloader.ExternalDownloaderService;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	private static final String OBB_MAIN = "main.1.com.evsavex.sanitarium.obb";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppState.reset();
		// the device's external storage, where getObbDir() lies
		ShadowEnvironment.addExternalDir("sdcard");
		// the validation task runs at once, on the thread that starts it
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private LauncherActivity launch() {
		// The permission is granted before the screen is built, so it goes on past its permission
		// request; the first two tests build the screen without it.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(LauncherActivity.class).setup().get();
	}

	private static String status(LauncherActivity activity) {
		return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
	}

	private void assertGameStarted(LauncherActivity activity, String mainFile) {
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(mainFile, game.getStringExtra("MAIN_FILE"));
		assertEquals("", game.getStringExtra("PATCH_FILE"));
		assertTrue(activity.isFinishing());
	}

	private File unpackedData() {
		// This file exists only once unpacking has run; tests use it as the proof.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.evsavex.sanitarium/files/data/level1.txt");
	}

	private void recordDownloadFinished(boolean validated) {
		// Version 1 matches the version of the launcher's single package. The validated flag
		// decides whether the check runs again on launch.
		app.getSharedPreferences("DownPrefFile", 0).edit().putInt("DownPrefMainFileVersion", 1)
				.putBoolean("DownPrefZipFilesValidated", validated).commit();
	}

	private byte[] dataZip() throws Exception {
		// The app's own asset serves as the correct download body.
		try (InputStream in = app.getAssets().open("data.zip")) {
			return in.readAllBytes();
		}
	}

	@Test
	public void startKeepsScreenOnAndAsksForStoragePermission() {
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

		// The keep-screen-on bit is tested inside the window flags.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Without the permission, no download service has started yet.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusedPermissionShowsNoPermissionState() {
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });

		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_no_storage_permission),
				status(activity));
		// On refusal the progress view is hidden, not just left idle.
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void defaultDownloadEndsOnLicenceRefusal() {
		LauncherActivity activity = launch();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DefaultDownloaderService.class.getName(), service.getComponent().getClassName());

		Robolectric.buildIntentService(DefaultDownloaderService.class, service).create().handleIntent();
		// Idling the main looper delivers what the service posted to the screen before the status
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
				status(activity));
	}

	@Test
	public void downloadedFilesAreCheckedUnpackedAndStartTheGame() throws Exception {
		recordDownloadFinished(false);
		// The file is written under the main expansion-file name for version 1, as if Play had
		// already downloaded it.
		Files.write(new File(app.getObbDir(), OBB_MAIN).toPath(), dataZip());

		LauncherActivity activity = launch();

		// The status keeps the verifying text, because the game starts within the same inline
		// task.
		assertEquals(app.getString(R.string.text_verifying_download), status(activity));
		assertTrue(unpackedData().exists());
		// A .nomedia file is placed beside the unpacked data.
		assertTrue(new File(unpackedData().getParentFile(), ".nomedia").exists());
		assertTrue(app.getSharedPreferences("DownPrefFile", 0).getBoolean("DownPrefZipFilesValidated", false));
		assertGameStarted(activity, OBB_MAIN);
	}

	@Test
	public void wrongSizedDownloadFailsValidation() throws Exception {
		recordDownloadFinished(false);
		// Three bytes cannot match the recorded size, so validation must fail.
		Files.write(new File(app.getObbDir(), OBB_MAIN).toPath(), new byte[] { 1, 2, 3 });

		LauncherActivity activity = launch();

		assertEquals(app.getString(R.string.text_validation_failed), status(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The default of true makes this assertion prove that false was stored, not merely absent.
		assertFalse(app.getSharedPreferences("DownPrefFile", 0).getBoolean("DownPrefZipFilesValidated", true));
	}

	@Test
	public void checkedFilesGoStraightToTheGame() {
		recordDownloadFinished(true);

		LauncherActivity activity = launch();

		// Already-validated files skip building the status layout entirely.
		assertNull(activity.findViewById(R.id.statusText));
		assertGameStarted(activity, OBB_MAIN);
	}

	@Test
	public void externalDownloadFetchesUnpacksAndStartsTheGame() throws Exception {
		AppState.setProperty("download.type", "External");
		// The path is SERVER_URL filled with the package name, version 1 and data.zip.
		HttpServer server = startServer("/download/com.evsavex.sanitarium/1/data.zip", 200, dataZip());
		try {
			LauncherActivity activity = launch();
			List<String> infoShown = new ArrayList<>();
			((TextView) activity.findViewById(R.id.infoText)).addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					infoShown.add(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			Robolectric.buildIntentService(ExternalDownloaderService.class, shadowOf(app).getNextStartedService())
					.create().handleIntent();

			// "1/1" is shown while the single package downloads, and the text is cleared
			// afterwards.
			assertEquals(List.of("1/1", ""), infoShown);
			assertEquals(100, ((ArcProgress) activity.findViewById(R.id.progressBar)).getProgress());
			assertTrue(unpackedData().exists());
			// The downloaded zip is removed from the OBB folder after unpacking.
			assertFalse(new File(app.getObbDir(), "data.zip").exists());
			// For this delivery type, MAIN_FILE carries the package's file name, not an OBB name.
			assertGameStarted(activity, "data.zip");
		} finally {
			stopServer(server);
		}
	}

	@Test
	public void damagedExternalDownloadFailsValidationAndIsFetchedAgain() throws Exception {
		AppState.setProperty("download.type", "External");
		byte[] damaged = dataZip();
		// change each copy of the checksum recorded for data/level1.txt
		for (int i = 0; i + 4 <= damaged.length; i++) {
			if (ByteBuffer.wrap(damaged, i, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == 0xc99a217c) {
				damaged[i] ^= 1;
			}
		}
		HttpServer server = startServer("/download/com.evsavex.sanitarium/1/data.zip", 200, damaged);
		try {
			LauncherActivity activity = launch();
			Robolectric.buildIntentService(ExternalDownloaderService.class, shadowOf(app).getNextStartedService())
					.create().handleIntent();

			assertEquals(app.getString(R.string.text_validation_failed), status(activity));
			assertNull(shadowOf(activity).getNextStartedActivity());
			// The flag was never set, so a second launch starts the external download again.
			launch();
			assertEquals(ExternalDownloaderService.class.getName(),
					shadowOf(app).getNextStartedService().getComponent().getClassName());
		} finally {
			stopServer(server);
		}
	}

	@Test
	public void leavingTheScreenDuringUnpackingLeavesTheFilesUnchecked() throws Exception {
		AppState.setProperty("download.type", "External");
		HttpServer server = startServer("/download/com.evsavex.sanitarium/1/data.zip", 200, dataZip());
		try {
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
			// The screen is destroyed before the service runs, so the service's results find no
			// live screen.
			controller.pause().stop().destroy();
			Robolectric.buildIntentService(ExternalDownloaderService.class, shadowOf(app).getNextStartedService())
					.create().handleIntent();

			assertNull(shadowOf(controller.get()).getNextStartedActivity());
			assertFalse(app.getSharedPreferences("DownPrefFile", 0).getBoolean("DownPrefZipFilesValidated", true));
		} finally {
			stopServer(server);
		}
	}

	@Test
	public void externalServerErrorIsReported() throws Exception {
		AppState.setProperty("download.type", "External");
		// The root context answers every path with 404 and no body.
		HttpServer server = startServer("/", 404, new byte[0]);
		try {
			LauncherActivity activity = launch();
			Robolectric.buildIntentService(ExternalDownloaderService.class, shadowOf(app).getNextStartedService())
					.create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();

			// The failure is checked through the STATUS_ERROR line that the screen logs under
			// LVLDL.
			assertTrue(ShadowLog.getLogsForTag("LVLDL").stream().anyMatch(log -> log.msg.equals("STATUS_ERROR")));
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			stopServer(server);
		}
	}

	@Test
	public void internalDeliveryCopiesUnpacksAndStartsTheGame() {
		AppState.setProperty("download.type", "Internal");

		LauncherActivity activity = launch();

		assertTrue(unpackedData().exists());
		// Internal delivery starts no service; the zip copied from assets is unpacked and then
		// removed from the OBB folder.
		assertFalse(new File(app.getObbDir(), "data.zip").exists());
		assertGameStarted(activity, "data.zip");
	}

	@Test
	public void backIsTrappedOnlyWhileTheDownloadRuns() {
		LauncherActivity activity = launch();
		pressBack(activity);
		// Back is swallowed while the Play download is pending.
		assertFalse(activity.isFinishing());

		Robolectric.buildIntentService(DefaultDownloaderService.class, shadowOf(app).getNextStartedService())
				.create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		pressBack(activity);
		// Once the service has run and its result is delivered, back finishes the screen.
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(LauncherActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The game's server on this machine: the JVM's HTTP proxy setting points the download at it. */
	private static HttpServer startServer(String path, int code, byte[] body) throws Exception {
		// Port 0 lets the system pick a free port; it is read back after start.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			// For HttpServer, a length of -1 means no body, while 0 would mean chunked, so an
			// empty body must send -1.
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	private static void stopServer(HttpServer server) {
		// The proxy settings are cleared so later tests connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
