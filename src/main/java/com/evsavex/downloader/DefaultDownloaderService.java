package com.evsavex.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Play's expansion-file downloader service for this game. The launcher hands in its licence key and
 * salt, which the library's licence check uses.
 */
public class DefaultDownloaderService extends DownloaderService {
    private static String BASE64_PUBLIC_KEY;
    private static byte[] SALT;

    public static void setPublicKey(String publicKey) {
        BASE64_PUBLIC_KEY = publicKey;
    }

    public static void setSALT(byte[] salt) {
        SALT = salt;
    }

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }
}
