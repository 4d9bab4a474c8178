// Part of a small replacement for the expansion-file downloader library (see README).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What the app asks of the downloader service.
 */
public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void setDownloadFlags(int flags);
    void requestContinueDownload();
    void onClientUpdated(Messenger clientMessenger);
}
