/*
 * Checks that RotationLock.GetRotationSetting reads the system auto-rotate flag: it gives 0 while
 * Robolectric's settings hold no value, and 1 once ACCELEROMETER_ROTATION is set to 1.
 */
package com.garrolia.rotationlock;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotationLockTest {
    @Test
    public void readsAutoRotateAndDefaultsToOff() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, RotationLock.GetRotationSetting(app));
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(1, RotationLock.GetRotationSetting(app));
    }
}
