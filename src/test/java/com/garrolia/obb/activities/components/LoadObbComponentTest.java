/*
 * Drives the obb loading screen of MagicActivity against a real UnityDownloaderService instance.
 * setUp registers that service's binder, and the tests create files in a fresh obb directory to
 * decide whether a download is needed. Results come back two ways: the service's state messages,
 * delivered on the main looper, and Unity's check, modelled by starting
 * JustReturnInvisibleActivity and feeding its result back. Most steps idle the main looper
 * afterwards, so posted messages and click handlers run before the assertions.
 */
package com.garrolia.obb.activities.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrolia.ageofmagic.MagicActivity;
import com.garrolia.ageofmagic.R;
import com.garrolia.obb.activities.JustReturnInvisibleActivity;
import com.garrolia.obb.services.UnityDownloaderService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.ObbDownloadState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LoadObbComponentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MagicActivity activity;
    private ShadowActivity shadowActivity;
    private UnityDownloaderService service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard" + System.nanoTime()); // a fresh obb dir each test
        service = Robolectric.buildService(UnityDownloaderService.class).create().get();
        // This must come before the activity is set up, so that the activity's bind during setup
        // receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UnityDownloaderService.class), service.onBind(null));
        activity = Robolectric.buildActivity(MagicActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
    }

    /**
     * createNewFile returns false for a file that already exists, so the assertion also catches a
     * name reused within a test.
     */
    private void putInObbDir(String name) throws IOException {
        File obbDir = activity.getObbDir();
        obbDir.mkdirs();
        assertTrue(new File(obbDir, name).createNewFile());
    }

    /**
     * Idling runs the service's state messages, which the client stub posts to the main looper,
     * before the test looks at the views.
     */
    private void loadObb() {
        activity.getLoadObbComponent().loadObb("ObbDownloadView");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A missing view counts as hidden, so this also holds after the layout has been removed.
     */
    private boolean visible(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts that Unity is asked to check the file: the invisible activity is started. */
    private Intent assertUnityCheckStarted() {
        // getNextStartedActivity consumes the intent, so each call expects one more start of the
        // check.
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(JustReturnInvisibleActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private boolean serviceLogged(String text) {
        return ShadowLog.getLogsForTag("DownloaderService").stream().anyMatch(item -> item.msg.equals(text));
    }

    @Test
    public void presentObbIsCheckedByUnity() throws IOException {
        // The name follows main.<versionCode>.<package>.obb with versionCode 1, which is the name
        // the downloader's check looks for, so no download starts.
        putInObbDir("main.1.com.garrolia.ageofmagic.obb");
        loadObb();
        // Returning RESULT_OK from the check makes the activity ask Unity through
        // ObbDownloadView.IsObbLoaded.
        shadowActivity.receiveResult(assertUnityCheckStarted(), Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(item -> item.msg.equals("UnitySendMessage ObbDownloadView.IsObbLoaded: onObbLoadedResult")));

        // A false answer shows a toast and starts the check again. A true answer removes the whole
        // obb layout.
        activity.getLoadObbComponent().onObbLoadedResult(false);
        assertEquals("Unity does not except downloaded obb. Probably wrong obb uploaded to play market",
                ShadowToast.getTextOfLatestToast());
        assertUnityCheckStarted();

        activity.getLoadObbComponent().onObbLoadedResult(true);
        assertNull(activity.findViewById(R.id.obb_layout));
    }

    @Test
    public void missingObbStartsTheRefusedDownloadAndRetries() {
        loadObb();
        // With no obb file, the downloader's check started the service. Robolectric only records
        // started services, hence the manual onStartCommand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The service's state here is shown as an error panel with a retry button and no network
        // icon. Retry starts the service again and keeps the panel up.
        assertTrue(visible(R.id.error_panel));
        assertEquals(activity.getString(R.string.mobile_android_upload2), text(R.id.error_panel_desc));
        assertTrue(visible(R.id.error_panel_button));
        assertFalse(visible(R.id.waiting_network_icon));

        click(R.id.error_panel_button);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(visible(R.id.error_panel));
    }

    @Test
    public void serviceStatesAndProgressAreShown() {
        loadObb();
        LoadObbComponent component = activity.getLoadObbComponent();

        DownloadProgressInfo progress = new DownloadProgressInfo();
        // 25 MiB of 100 MiB means the bar expects 0.25 times 1000, which is 250. The text gets
        // both sizes in MiB as floats, 25 and 100.
        progress.mOverallProgress = 25L << 20;
        progress.mOverallTotal = 100L << 20;
        component.onDownloadProgress(progress);
        assertEquals(250, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(String.format(activity.getString(R.string.obb_download_progress_text), 25f, 100f),
                text(R.id.download_progress_text));

        // Needing cellular permission asks yes or no. Yes sends download flags 1 and then a
        // continue request, both logged by the service.
        component.onDownloadStateChanged(ObbDownloadState.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        assertTrue(visible(R.id.yes_no_dialog));
        assertEquals(activity.getString(R.string.mobile_android_upload3), text(R.id.yes_no_dialog_message));
        click(R.id.yes_no_dialog_yes_button);
        assertFalse(visible(R.id.yes_no_dialog));
        assertTrue(serviceLogged("download flags 1"));
        assertTrue(serviceLogged("continue download"));

        // The log is cleared so the next checks see only what the "no" answer sends: a continue
        // request without flags.
        ShadowLog.clear();
        component.onDownloadStateChanged(ObbDownloadState.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        click(R.id.yes_no_dialog_no_button);
        assertTrue(serviceLogged("continue download"));
        assertFalse(serviceLogged("download flags 1"));

        // A lost network shows the lost-connection title, while roaming hides both the title and
        // the retry button.
        component.onDownloadStateChanged(ObbDownloadState.STATE_PAUSED_NETWORK_UNAVAILABLE);
        assertEquals(activity.getString(R.string.mobile_lost_connection_header), text(R.id.error_panel_title));
        component.onDownloadStateChanged(ObbDownloadState.STATE_PAUSED_ROAMING);
        assertFalse(visible(R.id.error_panel_title));
        assertFalse(visible(R.id.error_panel_button));
    }

    @Test
    public void unmountedStorageShowsErrorAndRetryAsksUnity() {
        // Unmounted storage shows the upload1 error, and retry goes straight to Unity's check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        loadObb();
        assertTrue(visible(R.id.error_panel));
        assertEquals(activity.getString(R.string.mobile_android_upload1), text(R.id.error_panel_desc));
        click(R.id.error_panel_button);
        assertUnityCheckStarted();
    }

    @Test
    public void failedWriteProbeAsksForStoragePermission() throws IOException {
        // A file already named like the write probe makes the probe fail, which is treated as
        // missing storage permission.
        putInObbDir("test_perm.obb");
        loadObb();
        assertTrue(visible(R.id.permission_dialog));
        assertTrue(new File(activity.getObbDir(), "test_perm.obb").exists()); // the probe keeps a file it did not write

        click(R.id.permission_dialog_button);
        // The button asks for WRITE_EXTERNAL_STORAGE and swaps the dialog for a tip while the
        // request is open.
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(visible(R.id.permission_tip));
        assertFalse(visible(R.id.permission_dialog));

        // Granted leads to Unity's check. Denied brings the dialog back, and its button then opens
        // the app's details settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertUnityCheckStarted();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(visible(R.id.permission_dialog));
        click(R.id.permission_dialog_button);
        Intent settings = shadowActivity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // On return from settings, the current grant decides, not the result code, so a cancelled
        // return with the permission granted still starts the check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowActivity.receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertUnityCheckStarted();
    }
}
