package com.evsavex.downloader;

/**
 * How the game's data files reach the device: Google Play expansion files, the game's own server,
 * or zips shipped in the APK's assets.
 */
public enum DownloadType { Default, External, Internal }
