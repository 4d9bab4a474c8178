/*
 * Unity player activity that fans its lifecycle, activity-result and permission-result callbacks
 * out to registered ActivityComponent objects. Each override logs, runs the base handler where it
 * calls one, then invokes the same method on every component in registration order. The list is
 * cleared once destroy has been forwarded.
 */
package com.garrolia.utils.activities;

import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import com.garrolia.utils.LogConsole;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeUnityActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * A component added twice stays in twice and gets every callback twice; adding from inside a
     * callback would break the running for-each loop.
     */
    private List<ActivityComponent> components = new ArrayList<ActivityComponent>();

    public void AddComponent(ActivityComponent component) { components.add(component); }

    /**
     * Tagged with the runtime subclass name, so logs show the concrete activity.
     */
    protected final LogConsole lc = new LogConsole(getClass().getName());

    @Override
    protected void onResume() {
        lc.log("onResume");
        super.onResume();
        for (ActivityComponent component: components) {
            component.onResume();
        }
    }

    @Override
    protected void onPause() {
        lc.log("onPause");
        super.onPause();
        for (ActivityComponent component: components) {
            component.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        lc.log("onActivityResult " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityComponent component : components) {
            component.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        lc.log("onRequestPermissionsResult " + requestCode);
        for (ActivityComponent component: components) {
            component.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        lc.log("onDestroy");
        super.onDestroy();

        for (ActivityComponent component: components) component.onDestroy();
        // Emptied after forwarding so no component is called again or kept referenced past
        // destroy.
        components.clear();
    }
}
