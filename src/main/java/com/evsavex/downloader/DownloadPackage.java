package com.evsavex.downloader;

import java.io.Serializable;

/**
 * One data file of the game: the main file or a patch. A version of 0 means the file is not used.
 */
public class DownloadPackage implements Serializable {
    private final boolean main;
    private final int fileVersion;
    private final String fileName;
    private final long fileSize;
    private final boolean extraction;

    public DownloadPackage(boolean main, int fileVersion, String fileName, long fileSize, boolean extraction) {
        this.main = main;
        this.fileVersion = fileVersion;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.extraction = extraction;
    }

    public boolean isMain() {
        return main;
    }

    public int getFileVersion() {
        return fileVersion;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean needsExtraction() {
        return extraction;
    }
}
