package com.evsavex.sanitarium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the program under Robolectric and prints what each screen shows. It does Android's part only:
 * the device's storage and Facebook's init provider, the launch of LauncherActivity as the launcher does
 * it, the answer to the permission request (granted), the run of the service that the screen started and
 * the start of the screen that it opens. Not part of the test run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.addExternalDir("sdcard");
		Robolectric.setupContentProvider(FacebookInitProvider.class, "com.evsavex.sanitarium.FacebookInitProvider");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherActivity.class);
		Activity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		show("launched", activity);

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			System.out.println("== asks for " + String.join(", ", request.requestedPermissions));
			shadowOf(activity).getNextStartedActivity(); // the system's permission screen, answered here
			shadowOf(app).grantPermissions(request.requestedPermissions);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED });
			shadowOf(Looper.getMainLooper()).idle();
			show("permission granted", activity);
		}

		// the app's own service; Facebook's requests to Play's advertising-id service find nothing here
		Intent service;
		do {
			service = shadowOf(app).getNextStartedService();
		} while (service != null && !app.getPackageName().equals(service.getComponent() == null ? null : service.getComponent().getPackageName()));
		if (service != null) {
			Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class), service)
					.create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			show("service " + service.getComponent().getShortClassName() + " ran", activity);
		}

		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			show("opened", Robolectric.buildActivity(GameActivity.class, next).setup().get());
		}
	}

	private static void show(String step, Activity activity) {
		System.out.println("== " + step + ": " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
		show(activity.findViewById(android.R.id.content));
	}

	private static void show(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ArcProgress) {
			System.out.println("   [progress " + ((ArcProgress) view).getProgress() + "% " + ((ArcProgress) view).getBottomText() + "]");
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("   " + ((TextView) view).getText().toString().replace("\n", "\n   "));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
