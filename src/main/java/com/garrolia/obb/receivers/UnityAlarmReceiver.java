/*
 * Handles two kinds of broadcast. An intent carrying the local-notification action is turned into
 * a notification showing its text under the app name, and tapping it opens the launch activity.
 * Any other intent is treated as the downloader's alarm and handed to the marshaller, which
 * restarts the download service if files are still needed.
 */
package com.garrolia.obb.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.garrolia.ageofmagic.R;
import com.garrolia.obb.services.UnityDownloaderService;
import com.garrolia.utils.StrUtils;
import com.garrolia.utils.Utils;

public class UnityAlarmReceiver extends BroadcastReceiver {

    /**
     * Only intents whose action equals this string are treated as local notifications; callers put
     * the text and id extras under the two keys below.
     */
    public static String LOCAL_NOTIFICATION_ACTION = "com.unity3d.supercity.LOCAL_NOTIFICATION_ACTION";
    public static String LOCAL_NOTIFICATION_ID_KEY = "LOCAL_NOTIFICATION_ID_KEY";
    public static String LOCAL_NOTIFICATION_TEXT_KEY = "LOCAL_NOTIFICATION_TEXT_KEY";

    private static String TAG = "UnityAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other alarm belongs to the expansion file downloader
        if (!LOCAL_NOTIFICATION_ACTION.equals(intent.getAction())) {
            try {
                // The received intent is passed on unchanged, and a failed own-package lookup only
                // prints the trace.
                DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
                        intent,
                        UnityDownloaderService.class);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return;
        }

        String contentText = intent.getStringExtra(LOCAL_NOTIFICATION_TEXT_KEY);
        // A notification with no visible text is not posted; the problem is logged to Crashlytics
        // instead.
        if (StrUtils.isBlank(contentText)) {
            Crashlytics.log(Log.ERROR, TAG, "text for local notification is empty");
            return;
        }

        // A missing id defaults to 0, and posting again with the same id replaces the earlier
        // notification rather than adding a new one.
        int notificationId = intent.getIntExtra(LOCAL_NOTIFICATION_ID_KEY, 0);
        PendingIntent contentIntent = Utils.CreateLaunchActivityPendingIntent(context);

        // BigTextStyle lets long text show in full when the notification is expanded.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(com.yasirkula.unity.R.string.app_name))
                .setSmallIcon(R.drawable.ingame_notification)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .build();

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, notification);
    }
}
