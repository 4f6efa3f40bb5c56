package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for Play's expansion downloader library (not served): what a client asks of the service.
 */
public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
