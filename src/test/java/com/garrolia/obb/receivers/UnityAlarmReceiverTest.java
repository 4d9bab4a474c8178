/*
 * Tests UnityAlarmReceiver's two roles. A local-notification intent posts notification 7, titled
 * "Magic", unless its text is blank. The "downloader.alarm" action restarts the obb download
 * service through the downloader's check, but only while the main obb file is missing.
 */
package com.garrolia.obb.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.garrolia.obb.services.UnityDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UnityAlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Every notification here uses id 7, which the tests read back from the shadow manager.
     */
    private void receive(String text) {
        new UnityAlarmReceiver().onReceive(app, new Intent(UnityAlarmReceiver.LOCAL_NOTIFICATION_ACTION)
                .putExtra(UnityAlarmReceiver.LOCAL_NOTIFICATION_ID_KEY, 7)
                .putExtra(UnityAlarmReceiver.LOCAL_NOTIFICATION_TEXT_KEY, text));
    }

    @Test
    public void localNotificationIsPosted() {
        receive("Your city needs you");
        Notification notification = notifications.getNotification(7);
        assertEquals("Your city needs you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Magic", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void blankTextIsLoggedNotShown() {
        // Text made only of spaces counts as empty: nothing is posted, and the receiver logs the
        // reason instead.
        receive("  ");
        assertNull(notifications.getNotification(7));
        assertTrue(ShadowLog.getLogsForTag("UnityAlarmReceiver").stream()
                .anyMatch(item -> item.msg.equals("text for local notification is empty")));
    }

    @Test
    public void downloaderAlarmRestartsServiceWhileObbIsMissing() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh external dir ensures that no obb file left by another test can make the first
        // alarm look finished.
        ShadowEnvironment.addExternalDir("sdcard" + System.nanoTime()); // a fresh obb dir each test
        Intent alarm = new Intent("downloader.alarm");

        new UnityAlarmReceiver().onReceive(app, alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());

        // With the main file for versionCode 1 in place, the check reports nothing to download.
        // The earlier start was already consumed at the first read, so null means no second start.
        app.getObbDir().mkdirs();
        assertTrue(new File(app.getObbDir(), "main.1.com.garrolia.ageofmagic.obb").createNewFile());
        new UnityAlarmReceiver().onReceive(app, alarm);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
