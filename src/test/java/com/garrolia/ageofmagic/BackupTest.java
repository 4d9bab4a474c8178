/*
 * Checks that Backup.UpdateDeviceId keeps only the first id it stores: after "first" is saved, a
 * later call with "second" still returns "first" in the same Robolectric application.
 */
package com.garrolia.ageofmagic;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Test
    public void firstDeviceIdStays() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("first", Backup.UpdateDeviceId(app, "first"));
        assertEquals("first", Backup.UpdateDeviceId(app, "second"));
    }
}
