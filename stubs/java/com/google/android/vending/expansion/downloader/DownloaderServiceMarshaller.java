package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for Play's expansion downloader library (not served): the client's proxy of the service.
 */
public class DownloaderServiceMarshaller {
    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                // The library sends the messenger in the message's data, but here it goes in
                // replyTo.
                Message msg = Message.obtain();
                msg.replyTo = clientMessenger;
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
