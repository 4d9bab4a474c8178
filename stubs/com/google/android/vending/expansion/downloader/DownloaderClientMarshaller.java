// Part of a small replacement for the expansion-file downloader library (see README).
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 1;

    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 1;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        // The notification PendingIntent is ignored here. In the expansion downloader library, it
        // is passed on to the download service for its notification.
        return startDownloadServiceIfRequired(context, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return startDownloadServiceIfRequired(context, serviceClass);
    }

    /**
     * The main expansion file of this version, main.<versionCode>.<packageName>.obb in the obb
     * directory, is all there is to download.
     */
    private static int startDownloadServiceIfRequired(Context context, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
        File obb = new File(context.getObbDir(), "main." + info.versionCode + "." + packageName + ".obb");
        // Here, the file's existence alone counts. The library's check also compares its download
        // records and the file's size, and it can answer that a license check is required.
        if (obb.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    /**
     * Its messenger delivers the service's states to the client on the main thread.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean bound;

            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(ObbDownloadState.values()[msg.arg1]);
                    }
                }
            });

            private final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) { }
            };

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                if (!bound) {
                    bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
                }
            }

            @Override
            public void disconnect(Context c) {
                if (bound) {
                    c.unbindService(connection);
                    bound = false;
                }
            }
        };
    }
}
