package com.google.android.vending.expansion.downloader.impl;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for Play's expansion downloader service and its licence check (not served). Before any
 * download the service asks the licence server with the app's key and salt; that server is not rebuilt,
 * and its stand-in here refuses every request, so a run always ends in STATE_FAILED_UNLICENSED.
 * Client and service meet in-process (Robolectric binds no service): the client registers through
 * getMessenger().
 */
public abstract class DownloaderService extends IntentService {
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static Messenger sClient;

    public DownloaderService() {
        super("LVLDownloadService");
    }

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public static Messenger getMessenger() {
        return new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            sClient = msg.replyTo;
            return true;
        }));
    }

    public static void startDownloadService(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!isLicensed(getPublicKey(), getSALT())) {
            notifyClient(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    /** The licence server's stand-in: it refuses every key and salt. */
    private static boolean isLicensed(String publicKey, byte[] salt) {
        return false;
    }

    private static void notifyClient(int state) {
        if (sClient != null) {
            try {
                sClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
