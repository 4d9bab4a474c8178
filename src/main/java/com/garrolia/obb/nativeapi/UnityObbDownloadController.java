/*
 * Connects the app to the expansion-file downloader service and relays the service's callbacks to
 * a listener supplied by the caller. startDownloadOrAttachIfExist asks the marshaller whether a
 * download is required. If one is, it connects a client stub, and the service then calls
 * onServiceConnected, onDownloadStateChanged and onDownloadProgress here, which pass them on to
 * the listener. If no download is needed, if the package lookup fails, or once the state reaches
 * completed, the stub is disconnected and the listener receives completion and is dropped. The
 * resume methods need onServiceConnected to have run first, because they use the remote proxy it
 * creates.
 */
package com.garrolia.obb.nativeapi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.garrolia.obb.services.UnityDownloaderService;
import com.garrolia.utils.LogConsole;
import com.garrolia.utils.Utils;

import java.io.File;
import java.io.PrintWriter;

public class UnityObbDownloadController implements IDownloaderClient
{
    private static final LogConsole lc = new LogConsole("UnityObbDownloadController");

    private Activity activity;

    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;
    private IDownloaderClient listener;
    /**
     * Holds the last state forwarded to the listener; it is reset to null on each start, so the
     * first state after a restart is always passed on.
     */
    private ObbDownloadState mState;

    /**
     * Public latch that limits the package-lookup toast to one showing per instance, unless a
     * caller sets it back to true.
     */
    public boolean toastCanBeShowed = true;

    public void startDownloadOrAttachIfExist(final Activity _activity, final IDownloaderClient _listener)
    {
        lc.log("startDownloadOrAttachIfExist");
        // A stub left from an earlier call is disconnected first so the old connection stops
        // delivering callbacks before the listener and activity are replaced.
        if (mDownloaderClientStub != null) {
            lc.log("disconnect stub");
            mDownloaderClientStub.disconnect(activity);
        }

        mState = null;
        listener = _listener;
        activity = _activity;
        try {
            // Start the download service (if required)
            int startResult =
                    DownloaderClientMarshaller.startDownloadServiceIfRequired(activity,
                                                                              Utils.CreateLaunchActivityPendingIntent(activity),
                                                                              UnityDownloaderService.class);
            // If a download has started, attach to the service to receive progress
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                lc.log("create stub and connect");
                mDownloaderClientStub =
                        DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);
                mDownloaderClientStub.connect(activity);
                return;
            } // If the download wasn't necessary, fall through and report completion
        } catch (PackageManager.NameNotFoundException e) {
            // Without its own package info the check cannot run, so the code logs, optionally
            // toasts, and falls through to report completion anyway.
            lc.logError("Cannot find own package! MAYDAY!");
            if (toastCanBeShowed) {
                toastCanBeShowed = false;

                Context context = activity.getApplicationContext();
                Toast.makeText(context, "Cannot find own package! MAYDAY!", Toast.LENGTH_SHORT)
                        .show();
            }
            e.printStackTrace();
        }

        FireDownloadCompleted();
    }

    public void onResumeDownloadOverCellularClick()
    {
        lc.log("onResumeDownloadOverCellularClick");
        // Requires onServiceConnected to have run, since mRemoteService stays null until then; the
        // cellular flag lets the paused download continue without Wi-Fi.
        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        mRemoteService.requestContinueDownload();
    }

    public void onResumeDownloadOverWiFiClick()
    {
        lc.log("onResumeDownloadOverWiFiClick");
        mRemoteService.requestContinueDownload();
    }

    public void connect()
    {
        lc.log("connect");
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(activity);
        }
    }

    public void disconnect()
    {
        lc.log("disconnect");
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(activity);
        }
    }

    @Override
    public void onServiceConnected(Messenger m)
    {
        lc.log("onServiceConnected");
        // The proxy carries commands to the service, and handing it the stub's messenger tells the
        // service where to send state and progress updates.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());

        listener.onServiceConnected(m);
    }

    @Override
    public void onDownloadStateChanged(ObbDownloadState newState)
    {
        // Repeated states are dropped, so DOWNLOADING, DOWNLOADING, COMPLETED reaches the listener
        // as DOWNLOADING, then COMPLETED by way of FireDownloadCompleted.
        if (mState == newState) {
            return;
        }
        mState = newState;

        if (newState == ObbDownloadState.STATE_COMPLETED) {
            FireDownloadCompleted();
        } else {
            listener.onDownloadStateChanged(mState);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        listener.onDownloadProgress(progress);
    }

    /**
     * Returns true only when the OBB directory exists or is created by a single mkdir, the file is
     * not already there, and writing throws nothing; a SecurityException from the directory calls
     * yields false.
     */
    public static boolean tryWriteFileToObbDir(Context context,
                                               String fileName,
                                               String content)
    {
        try {
            File obbDir = context.getObbDir();
            if (obbDir == null)
                return false;

            if (!obbDir.exists()) {
                if (!obbDir.mkdir()) {
                    return false;
                }
            }

            File dataFile = new File(obbDir, fileName);
            boolean success = true;
            PrintWriter writer = null;
            try {
                if (dataFile.exists()) {
                    lc.log("file %s exists => returning false", fileName);
                    return false;
                }
                writer = new PrintWriter(dataFile);
                writer.println(content);
                writer.flush();
            } catch (Exception e) {
                success = false;
                lc.logError(e.toString());
            } finally {
                if (writer != null) {
                    writer.close();
                    // The file only probes writability and is removed once written; a file that
                    // was already there is kept
                    dataFile.delete();
                }
            }
            return success;
        } catch (SecurityException e) {
            lc.logError(e.toString());
            return false;
        }
    }

    /**
     * Disconnects and clears the stub before reporting completion, then drops the listener, so
     * another start call is needed before any further callbacks can be relayed.
     */
    private void FireDownloadCompleted()
    {
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(activity);
            mDownloaderClientStub = null;
        }

        listener.onDownloadStateChanged(ObbDownloadState.STATE_COMPLETED);
        listener = null;
    }
}
