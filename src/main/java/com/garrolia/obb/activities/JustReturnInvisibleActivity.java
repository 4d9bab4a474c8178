/*
 * Finishes on creation, so a caller started for a result gets onActivityResult straight back.
 */
package com.garrolia.obb.activities;

import android.app.Activity;
import android.os.Bundle;

public class JustReturnInvisibleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
