// Part of a small replacement for the expansion-file downloader library (see README).
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 1;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 2;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 3;

    /**
     * Sends each call to the service behind the messenger as a message.
     */
    public static IDownloaderService CreateProxy(final Messenger service) {
        // This proxy carries only flags, continue and client-update calls. The library's proxy
        // also sends abort, pause and status requests.
        return new IDownloaderService() {
            @Override
            public void setDownloadFlags(int flags) {
                send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
            }

            @Override
            public void requestContinueDownload() {
                send(Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.replyTo = clientMessenger;
                send(msg);
            }

            private void send(Message msg) {
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    Log.e("DownloaderServiceMarshaller", "service is gone", e);
                }
            }
        };
    }
}
