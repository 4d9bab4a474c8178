// Part of a small replacement for the expansion-file downloader library (see README). Google
// Play's licence server, which hands out the download location, is not here: its stand-in,
// checkLicence, always refuses.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.ObbDownloadState;

/**
 * Answers each start or continue request by reporting a fetch, then an unlicensed failure, to
 * whichever client last asked for updates, and never downloads anything; the library's
 * DownloaderService instead gets file locations from Google Play licensing, downloads the
 * expansion files and reports progress as well as state.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private int downloadFlags;
    private Messenger client;
    private ObbDownloadState state;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    downloadFlags = msg.arg1;
                    Log.i(TAG, "download flags " + downloadFlags);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    Log.i(TAG, "continue download");
                    fetchDownloadLocation();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    client = msg.replyTo;
                    sendState();
                    break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        fetchDownloadLocation();
        return START_NOT_STICKY;
    }

    private void fetchDownloadLocation() {
        setState(ObbDownloadState.STATE_FETCHING_URL);
        if (!checkLicence(getPublicKey(), getSALT())) {
            setState(ObbDownloadState.STATE_FAILED_UNLICENSED);
        }
    }

    /**
     * Stand-in for Google Play's licence server: it always refuses.
     */
    private boolean checkLicence(String publicKey, byte[] salt) {
        Log.w(TAG, "licence server refused " + getPackageName());
        return false;
    }

    private void setState(ObbDownloadState newState) {
        state = newState;
        sendState();
    }

    private void sendState() {
        if (client == null || state == null) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state.ordinal(), 0));
        } catch (RemoteException e) {
            Log.e(TAG, "client is gone", e);
            client = null;
        }
    }
}
