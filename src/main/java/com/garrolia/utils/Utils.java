/*
 * fileNameFor strips one package prefix from a class name, so com.unity3d.supercity.a.B becomes
 * "a.B", and names from other packages come back unchanged.
 */
package com.garrolia.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garrolia.ageofmagic.MagicActivity;

public final class Utils
{
    public static String fileNameFor(final Class<?> cls)
    {
        return cls.getName().replace("com.unity3d.supercity.", "");
    }

    public static PendingIntent CreateLaunchActivityPendingIntent(Context context)
    {
        Intent launchIntent = new Intent(context, MagicActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                              Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        );

        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same PendingIntent,
        // refreshed with the current intent's contents.
        return PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Utils()
    {
    }
}
