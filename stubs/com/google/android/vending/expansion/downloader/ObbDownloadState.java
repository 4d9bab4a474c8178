// Part of a small replacement for the expansion-file downloader library (see README).
package com.google.android.vending.expansion.downloader;

/**
 * The states a download goes through, as the downloader service reports them to its client.
 */
public enum ObbDownloadState {
    STATE_FETCHING_URL,
    STATE_CONNECTING,
    STATE_COMPLETED,
    STATE_PAUSED_NEED_CELLULAR_PERMISSION,
    STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION,
    STATE_PAUSED_ROAMING,
    STATE_PAUSED_SDCARD_UNAVAILABLE,
    STATE_PAUSED_NETWORK_UNAVAILABLE,
    STATE_PAUSED_NETWORK_SETUP_FAILURE,
    STATE_FAILED_FETCHING_URL,
    STATE_FAILED_UNLICENSED,
    STATE_FAILED_CANCELED,
    STATE_FAILED_SDCARD_FULL,
    STATE_FAILED
}
