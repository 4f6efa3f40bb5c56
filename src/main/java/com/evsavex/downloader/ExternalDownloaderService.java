/*
 * Downloads the game's data files from its own server on the IntentService's worker thread, one
 * package after another in array order, writing each into the app's OBB folder under its file
 * name. onHandleIntent reads the result receiver and the package array from the intent extras and
 * skips packages whose version is 0. It sends STATUS_FINISHED only after every remaining download
 * has returned. The first IOException ends the loop and becomes STATUS_ERROR carrying the
 * exception text. For each package, download sends one STATUS_STARTED and then one STATUS_RUNNING
 * per chunk read.
 */
package com.evsavex.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches each package with a non-zero version from the game's server (SERVER_URL) into the OBB folder
 * and reports to the "receiver": 1 started ("size"), 2 running per chunk ("length", "time" in ms),
 * 3 finished once all packages are in, 0 on error.
 */
public class ExternalDownloaderService extends IntentService {
    public static final int STATUS_ERROR = 0;
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_FINISHED = 3;

    public ExternalDownloaderService() {
        super("ExternalDownloaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra keys "receiver" and "packages" must match the ones the starting screen puts
        // in.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        DownloadPackage[] packages = (DownloadPackage[]) intent.getSerializableExtra("packages");
        try {
            for (DownloadPackage dlPackage : packages) {
                if (dlPackage.getFileVersion() != 0) {
                    download(receiver, dlPackage);
                }
            }
            // Reached only when no package threw, so a partial set is never reported as finished.
            receiver.send(STATUS_FINISHED, Bundle.EMPTY);
        } catch (IOException e) {
            Log.e("LVLDL", "Download failed", e);
            Bundle bundle = new Bundle();
            // The error bundle carries the exception text under Intent.EXTRA_TEXT.
            bundle.putString(Intent.EXTRA_TEXT, e.toString());
            receiver.send(STATUS_ERROR, bundle);
        }
    }

    private void download(ResultReceiver receiver, DownloadPackage dlPackage) throws IOException {
        // SERVER_URL is a format pattern filled with the package name, the version and the file
        // name, in that order; for example, com.evsavex.sanitarium, 1 and data.zip give the path
        // /download/com.evsavex.sanitarium/1/data.zip. Locale.ENGLISH keeps the version digits
        // ASCII on any device locale.
        URL url = new URL(String.format(Locale.ENGLISH, DownloadActivity.SERVER_URL,
                getPackageName(), dlPackage.getFileVersion(), dlPackage.getFileName()));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Every status other than 200 stops this package and all later ones.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            Bundle started = new Bundle();
            // getContentLengthLong gives -1 when the server sends no length.
            started.putLong("size", connection.getContentLengthLong());
            receiver.send(STATUS_STARTED, started);

            byte[] buf = new byte[32768];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(getObbDir(), dlPackage.getFileName()))) {
                long lastTime = SystemClock.uptimeMillis();
                int length;
                while ((length = in.read(buf)) > 0) {
                    out.write(buf, 0, length);
                    long currentTime = SystemClock.uptimeMillis();
                    Bundle running = new Bundle();
                    running.putInt("length", length);
                    // Each chunk reports the time since the previous chunk was sent, or since the
                    // stream was opened for the first chunk, so a listener can derive the rate
                    // from length and time.
                    running.putLong("time", currentTime - lastTime);
                    receiver.send(STATUS_RUNNING, running);
                    lastTime = currentTime;
                }
            }
        } finally {
            // The connection is released whether the copy completed or threw.
            connection.disconnect();
        }
    }
}
