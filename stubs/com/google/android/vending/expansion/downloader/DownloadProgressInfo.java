// Part of a small replacement for the expansion-file downloader library (see README).
package com.google.android.vending.expansion.downloader;

/**
 * Bytes downloaded so far and in all.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
