// Part of a small replacement for the expansion-file downloader library (see README).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What the downloader service reports to the app.
 */
public interface IDownloaderClient {
    void onServiceConnected(Messenger m);
    void onDownloadStateChanged(ObbDownloadState newState);
    void onDownloadProgress(DownloadProgressInfo progress);
}
