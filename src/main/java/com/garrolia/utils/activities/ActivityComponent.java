/*
 * Callbacks a host activity forwards to a pluggable component, mirroring the activity lifecycle
 * and result methods.
 */
package com.garrolia.utils.activities;

import android.content.Intent;

public interface ActivityComponent {
    void onResume();
    void onPause();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onDestroy();
}
