package com.garrolia.androidnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Schedules alarms and, when one fires, receives it and posts the notification. A notification's
 * ID is the position of its type in the pipe-joined SCHEDULED_TYPES list.
 */
public class AndroidNotification extends BroadcastReceiver
{
    public static String SHARED_PREFS_ID = "AndroidNotification";
    /**
     * Types are joined with "|", so a type containing "|" would be split into several entries.
     */
    public static String SCHEDULED_TYPES = "ScheduledTypes";	// notification types scheduled
                                                                // via this class. We need to know
                                                                // them to later cancel all alarms

    public static String NOTIFICATION_ACTION = "com.garrolia.androidnotification.LOCAL_NOTIFICATION_AOM";
    public static String NOTIFICATION_CHANNEL_ID = "notification_channel_aom";
    public static String NOTIFICATION_CHANNEL_NAME = "AgeOfMagic";
    public static String NOTIFICATION_TEXT = "notification_text";
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION_IMAGE = "notification_image";	// if not empty - will be used as
                                                                        // large image

    // Used in onReceive()
    public static String PACKAGE = "com.garrolia.ageofmagic";


    // Create and schedule a call to show a notification
    public static void CreateAndScheduleNotification(Context context, String notificationType, String notificationText, long triggerDeltaMillis, String smallImageName) {
        SharedPreferences data = context.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);

        // Getting the ID of the new scheduled notification
        String scheduledTypes = data.getString(SCHEDULED_TYPES, "");
        // Splitting an empty string gives one empty element, not zero. That is why the ID below
        // checks for an empty string instead of using types.length.
        String[] types = scheduledTypes.split("\\|");

        // A new type gets the next index. For example, with "a|b" stored, "c" gets ID 2.
        int notificationID = 0;
        if (!scheduledTypes.equals(""))
            notificationID = types.length;

        // Check if notification type is already scheduled
        boolean notificationTypeDidExist = false;
        for (int i = 0; i<types.length; ++i) {
            // A repeated type reuses its index. The new alarm then has the same request code and
            // replaces the earlier PendingIntent and its extras.
            if (types[i].equals(notificationType)) {
                notificationID = i;
                notificationTypeDidExist = true;
                break;
            }
        }

        // Adding notification type to shared prefs
        if (!notificationTypeDidExist) {
            // From here notificationType holds the whole list to store, not the single type.
            if (!scheduledTypes.equals(""))
                notificationType = scheduledTypes+"|"+notificationType;
        } else
            notificationType = scheduledTypes;
        data.edit().putString(SCHEDULED_TYPES, notificationType).apply();

        // Configuring the intent
        PendingIntent pending = CreateIntent(context, notificationID, notificationText, smallImageName);

        // Finally scheduling the notification
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The trigger time is wall-clock: triggerDeltaMillis is added to the current time.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+triggerDeltaMillis, pending);
    }


    public static void CancelAllNotifications(Context context) {
        SharedPreferences data = context.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);

        // Getting all scheduled notification types
        String scheduledTypes = data.getString(SCHEDULED_TYPES, "");

        // If no types scheduled - return immediately
        if (scheduledTypes.equals(""))
            return;

        // Cancelling all scheduled notifications

        String[] types = scheduledTypes.split("\\|");
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // IDs were handed out as 0..n-1 in list order, so cancelling request codes 0..n-1 covers
        // every scheduled type.
        for (int i = 0; i<types.length; ++i) {
            // Null text builds an intent with no extras. Extras do not take part in PendingIntent
            // matching, so this still matches the scheduled one.
            PendingIntent pending = CreateIntent(context, i, null, null);

            alarms.cancel(pending);
        }

        // Getting rid of scheduled types information
        data.edit().remove(SCHEDULED_TYPES).apply();

        // Cancelling all displayed notifications
        NotificationManager n = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        n.cancelAll();
    }


    /**
     * Identity comes from the request code (notificationID) and the action plus component.
     * FLAG_UPDATE_CURRENT overwrites the extras of a matching PendingIntent.
     */
    private static PendingIntent CreateIntent(Context context, int notificationID, String notificationText, String smallImageName) {
        Intent newIntent = new Intent(context, AndroidNotification.class);
        newIntent.setAction(NOTIFICATION_ACTION);
        // Null text means the intent is only built to look up an existing PendingIntent, so no
        // extras are added.
        if (notificationText != null) {
            newIntent.putExtra(NOTIFICATION_TEXT, notificationText);
            newIntent.putExtra(NOTIFICATION_ID, notificationID);
            if (smallImageName != null)
                newIntent.putExtra(NOTIFICATION_IMAGE, smallImageName);
            else
                newIntent.putExtra(NOTIFICATION_IMAGE, "");
        }
        return PendingIntent.getBroadcast(context, notificationID, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(NOTIFICATION_ACTION))
            return;

        // Getting text and ID of the notification to display
        String notificationText = intent.getStringExtra(NOTIFICATION_TEXT);
        String smallImageName = intent.getStringExtra(NOTIFICATION_IMAGE);
        // A missing ID reads as -1.
        int notificationID = intent.getIntExtra(NOTIFICATION_ID, -1);

        // Icon displayed in the status bar
        int aomIconID = context.getResources().getIdentifier("ic_notification", "drawable", PACKAGE);

        // The icon, title and launch intent are resolved against the fixed PACKAGE, not the
        // receiving context's package.
        int appNameID = context.getResources().getIdentifier("app_name", "string", PACKAGE);
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        // Without a launch intent there is nothing to open on tap, so no notification is shown.
        if (notificationIntent == null)
            return;
        // Using the notification ID as the request code gives each notification its own tap
        // intent.
        PendingIntent appIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Configuring the notification
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating notification channel, because a local notification can be displayed only in the channel (Android 8.0 or higher)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not change its light settings, so
            // changing the lights here only affects fresh installs.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(NOTIFICATION_CHANNEL_NAME);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            manager.createNotificationChannel(channel);
        }

        // Creating the notification itself
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(context.getString(appNameID))
                .setSmallIcon(aomIconID)
                .setContentIntent(appIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentText(notificationText);

        // Show large image or a regular text depending on whether large image is provided via smallImageName argument
        if (smallImageName!=null && !smallImageName.equals("")) {
            String mPackageName = context.getPackageName();
            // Unlike the status bar icon, the large image is looked up in the context's own
            // package.
            int largeImageID = context.getResources().getIdentifier(smallImageName, "drawable", mPackageName);
            Bitmap notificationImage = BitmapFactory.decodeResource(context.getResources(), largeImageID);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(notificationImage);
            bigPictureStyle.setSummaryText(notificationText);
            builder.setStyle(bigPictureStyle);
        } else
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));

        // Finally displaying the notificaton
        manager.notify(notificationID, builder.build());
    }
}
