package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Stand-in for Play's expansion downloader library (not served): the client's stub and the service's start.
 * Client and service meet in-process: connect() hands the client the service's messenger at once, where
 * the library would bind the service.
 */
public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static IStub CreateStub(final IDownloaderClient itf, Class<?> downloaderService) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    itf.onDownloadStateChanged(msg.arg1);
                }
            }
        });
        return new IStub() {
            private Messenger mService;

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                mService = DownloaderService.getMessenger();
                itf.onServiceConnected(mService);
            }

            @Override
            public void disconnect(Context c) {
                if (mService != null) {
                    // a message without a client to answer unregisters the client
                    try {
                        mService.send(Message.obtain());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mService = null;
                }
            }
        };
    }

    public static void startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        DownloaderService.startDownloadService(context, notificationClient, serviceClass);
    }
}
