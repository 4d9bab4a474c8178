/*
 * Drives MagicActivity under Robolectric and judges it by what it writes under the "Unity" log tag
 * and what it starts. unityLogged searches that log for a substring. launch clears the log so that
 * its first entry is the command line Unity was started with. launchAfterStoring stores a graphics
 * choice through one activity and then creates a second one, so the stored choice is read during
 * creation.
 */
package com.garrolia.ageofmagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MagicActivityTest {

    /**
     * This is a substring match over every "Unity" entry logged so far in the current test, so
     * earlier messages count too.
     */
    static boolean unityLogged(String text) {
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void uncaughtExceptionIsReportedToUnity() {
        Robolectric.buildActivity(MagicActivity.class).create();
        // Calls the process-wide handler directly, so create() must already have installed it. The
        // expected text is the exception message, then " : ", then the exception's toString.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(unityLogged("UnitySendMessage AndroidErrorHandler.Handle: boom : java.lang.IllegalStateException: boom"));
    }

    @Test
    public void newIntentIsForwardedToMessaging() {
        ActivityController<MagicActivity> controller = Robolectric.buildActivity(MagicActivity.class).setup();
        Intent push = new Intent().setData(Uri.parse("aom://push/1")).putExtra("gcm.notification.body", "hello");
        // The push arrives after setup() as a new intent. It must reach the Firebase forwarding
        // service as a started service, with its action, extras and data kept.
        controller.newIntent(push);

        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.firebase.messaging.MessageForwardingService", forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("hello", forwarded.getStringExtra("gcm.notification.body"));
        assertEquals(Uri.parse("aom://push/1"), forwarded.getData());
    }

    @Test
    public void queriesFromUnity() {
        MagicActivity activity = Robolectric.buildActivity(MagicActivity.class).create().get();
        // Registers 100 blocks with 50 free and 50 available for the data directory. 4096 is the
        // block size the shadow reports, and a path outside any registered directory is expected
        // to give -1.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 50);

        assertEquals(46L * 4096, activity.getFreeDiskspace(Environment.getDataDirectory().getPath() + "/user/0"));
        assertEquals(-1L, activity.getFreeDiskspace("/nowhere/file"));
        assertEquals("main", activity.getUdpChannel());
    }

    /** Launches the game with the given command line and gives the one Unity was started with. */
    private static String launch(String cmdLine) {
        ShadowLog.clear();
        Robolectric.buildActivity(MagicActivity.class, new Intent().putExtra("unity", cmdLine)).create();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Assumes the activity's first "Unity" line during create is the command-line report; any
        // earlier line under that tag would be returned instead.
        return logs.get(0).msg.replace("UnityPlayer started with command line: ", "");
    }

    private static String launchAfterStoring(String graphicsApi, String deviceName) {
        MagicActivity activity = Robolectric.buildActivity(MagicActivity.class).create().get();
        activity.storeGraphicsAPI(graphicsApi, deviceName);
        return launch("-logfile");
    }

    @Test
    public void firstLaunchKeepsCommandLineButOnOnePlus() {
        assertEquals("-logfile", launch("-logfile"));
        // The manufacturer is set only after the plain launch, so only the second launch gets
        // -force-vulkan appended.
        ShadowBuild.setManufacturer("OnePlus");
        assertEquals("-logfile -force-vulkan", launch("-logfile"));
    }

    @Test
    public void storedGraphicsConfigPicksTheApi() {
        // Each case stores a config string and a GPU name through a throwaway activity, then
        // checks which flag, if any, the next launch appends. The last case stores a config that
        // appends nothing.
        assertEquals("-logfile -force-vulkan", launchAfterStoring("0;;;;;;adreno;;;", "Adreno (TM) 640"));
        assertEquals("-logfile -force-gles20", launchAfterStoring("99;;;;;;;;;", "Mali-G76"));
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("-logfile -force-gles30", launchAfterStoring("0;;;;;;;xiaomi;;", "Mali-G76"));
        assertEquals("-logfile", launchAfterStoring("21;;;;;;;;;", "Mali-G76"));
    }
}
