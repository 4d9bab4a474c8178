/*
 * Tests AndroidNotification under Robolectric. Scheduling puts one alarm per notification type on
 * the shadow AlarmManager and records the types in shared preferences. Cancelling clears both. The
 * receiver posts a notification whose style depends on the image extra.
 */
package com.garrolia.androidnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Reads the recorded type list. Null means the key is absent, which is what cancelling must
     * leave.
     */
    private String scheduledTypes() {
        return app.getSharedPreferences(AndroidNotification.SHARED_PREFS_ID, Context.MODE_PRIVATE)
                .getString(AndroidNotification.SCHEDULED_TYPES, null);
    }

    @Test
    public void scheduleGivesEachTypeItsIdAndCancelClearsAll() {
        AndroidNotification.CreateAndScheduleNotification(app, "daily", "Come back", 60000, null);
        AndroidNotification.CreateAndScheduleNotification(app, "energy", "Energy full", 120000, "ingame_notification");
        // Scheduling "daily" a second time must replace its first alarm rather than add one, so
        // two alarms remain and the daily alarm carries the newer text.
        AndroidNotification.CreateAndScheduleNotification(app, "daily", "Come back now", 30000, null);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        int[] ids = new int[2];
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            int id = intent.getIntExtra(AndroidNotification.NOTIFICATION_ID, -1);
            // The request code equals the type's id, so a repeated type yields a matching
            // PendingIntent, and AlarmManager replaces the earlier alarm for it.
            assertEquals(id, shadowOf(alarm.operation).getRequestCode());
            // Ids are expected to be 0 for "daily" and 1 for "energy", in first-scheduled order.
            // Any other id overflows the two-slot array and fails the test.
            ids[id]++;
            assertEquals(id == 0 ? "Come back now" : "Energy full", intent.getStringExtra(AndroidNotification.NOTIFICATION_TEXT));
        }
        assertEquals(1, ids[0]);
        assertEquals(1, ids[1]);
        // Types are joined with "|" in first-scheduled order, and each is listed once.
        assertEquals("daily|energy", scheduledTypes());

        AndroidNotification.CancelAllNotifications(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(scheduledTypes());
    }

    /**
     * Posts with id 5 and returns notification 5, which is null when the receiver posted nothing.
     */
    private Notification receive(String action, String image) {
        Intent intent = new Intent(action)
                .putExtra(AndroidNotification.NOTIFICATION_TEXT, "Energy full")
                .putExtra(AndroidNotification.NOTIFICATION_ID, 5)
                .putExtra(AndroidNotification.NOTIFICATION_IMAGE, image);
        new AndroidNotification().onReceive(app, intent);
        return shadowOf(notifications).getNotification(5);
    }

    @Test
    public void receivePostsBigTextOrBigPicture() {
        // An empty image name gives big-text style, with the text as body and "Magic" as title. A
        // drawable name gives big-picture style, with the text as summary.
        Notification text = receive(AndroidNotification.NOTIFICATION_ACTION, "");
        assertEquals("Energy full", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Magic", text.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Notification picture = receive(AndroidNotification.NOTIFICATION_ACTION, "ingame_notification");
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Energy full", picture.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void receiveIgnoresOtherActions() {
        assertNull(receive("other.action", ""));
    }
}
