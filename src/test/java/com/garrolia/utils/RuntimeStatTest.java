/*
 * Checks that RuntimeStat.collect copies total memory, available memory and threshold from
 * ActivityManager's memory info into its static fields. It also checks that dumpMem writes exactly
 * one ERROR entry under "RuntimeStat" with PSS figures in megabytes. The memory info is set on the
 * ActivityManager of an activity created first.
 */
package com.garrolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.garrolia.ageofmagic.MagicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RuntimeStatTest.ShadowPssDebug.class)
public class RuntimeStatTest {
    /** Reports 2048 kB of dalvik PSS, as a device would. */
    @Implements(Debug.class)
    public static class ShadowPssDebug extends ShadowDebug {
        /**
         * Only dalvikPss is set, and the other PSS fields stay zero, so the total PSS is also 2048
         * kB. 2048 / 1024 prints as 2.00 Mb.
         */
        @Implementation
        protected static void getMemoryInfo(Debug.MemoryInfo memoryInfo) {
            memoryInfo.dalvikPss = 2048;
        }
    }

    @Test
    public void collectFillsFieldsAndDumpLogsOnce() {
        MagicActivity activity = Robolectric.buildActivity(MagicActivity.class).create().get();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // The test uses 4 GiB total, 1 GiB available and a 256 MiB threshold, distinct powers of
        // two, so a swapped field would show.
        info.totalMem = 4L << 30;
        info.availMem = 1L << 30;
        info.threshold = 1L << 28;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

        RuntimeStat.collect();
        assertEquals(4L << 30, RuntimeStat.totalMem);
        assertEquals(1L << 30, RuntimeStat.availMem);
        assertEquals(1L << 28, RuntimeStat.threshold);

        RuntimeStat.dumpMem();
        assertEquals(1, ShadowLog.getLogsForTag("RuntimeStat").size());
        assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag("RuntimeStat").get(0).type);
        String dump = ShadowLog.getLogsForTag("RuntimeStat").get(0).msg;
        assertTrue(dump.contains("dalvikPss: 2.00 Mb\n"));
        assertTrue(dump.contains("getTotalPss: 2.00 Mb\n"));
    }
}
