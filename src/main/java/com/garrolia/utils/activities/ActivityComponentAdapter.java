/*
 * Gives each ActivityComponent callback an empty body, so a subclass overrides only the lifecycle,
 * result or permission hooks it needs and inherits silent no-ops for the rest.
 */
package com.garrolia.utils.activities;

import android.content.Intent;

/**
 * Empty callbacks, so a component overrides only what it needs.
 */
public abstract class ActivityComponentAdapter implements ActivityComponent {
    @Override
    public void onResume() { }

    @Override
    public void onPause() { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }

    @Override
    public void onDestroy() { }
}
