/*
 * Reads the system auto-rotate setting, 1 when enabled and 0 when locked; any exception, including
 * a missing setting, yields 0.
 */
package com.garrolia.rotationlock;

import android.content.Context;
import android.provider.Settings;

public class RotationLock
{
    public static int GetRotationSetting(Context context)
    {
        int setting = 0;
        try {
            setting = Settings.System.getInt(context.getContentResolver(),
                                             Settings.System.ACCELEROMETER_ROTATION);
        } catch (Exception ex) {
        }
        return setting;
    }
}
