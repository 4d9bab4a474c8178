/*
 * Keeps one device ID in a private preferences file and has Android's backup service back that
 * whole file up. The first ID ever stored wins: later calls, or a restore from backup, return the
 * stored value instead of the one passed in.
 */
package com.garrolia.ageofmagic;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Backup extends BackupAgentHelper {
    static final String SHARED = "AOMAndroidShared";
    static final String UID = "AOMAndroidDevceId";
    static final String TAG = "AOMAndroidBackup";

    @Override
    public void onCreate() {
        // The helper is registered under the UID string as its key and covers every entry in the
        // SHARED file, not just the ID.
        addHelper(UID, new SharedPreferencesBackupHelper(this, SHARED));
    }

    public static String UpdateDeviceId(Context context, String id) {
        Log.d(TAG, "UpdateDeviceId " + id);
        final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
        // If an ID is already present, for example after a restore, the id argument is ignored and
        // is never written.
        if (sharedPrefs.contains(UID))
        {
            String preliminaryId = sharedPrefs.getString(UID, "");
            Log.d(TAG, "There is DeviceID in sharedPrefs: " + preliminaryId);
            return preliminaryId;
        }
        else {
            Log.d(TAG, "Create new sharedPref");
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(UID, id);
            // The ID is committed synchronously before dataChanged asks the backup service to
            // schedule a backup, so the backup sees the new value.
            editor.commit();
            BackupManager manager = new BackupManager(context);
            manager.dataChanged();
        }
        return id;
    }
}
