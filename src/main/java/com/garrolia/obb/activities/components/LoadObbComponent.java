/*
 * Runs the on-screen flow that gets the app's expansion (obb) file ready for Unity, using a layout
 * inflated lazily from a ViewStub over the game. loadObb moves to the UI thread, checks that
 * external storage is mounted, probes write access to the obb directory to detect the storage
 * permission, and then starts or attaches a download through UnityObbDownloadController, which
 * reports back through the IDownloaderClient callbacks. When a download completes or the user
 * retries, an invisible activity is started for a result, and its return triggers a message asking
 * Unity whether the obb loads, naming onObbLoadedResult for the reply. On success the layout is
 * removed; on failure the whole sequence runs again. The controller is connected in onResume and
 * disconnected in onPause.
 */
package com.garrolia.obb.activities.components;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.garrolia.ageofmagic.R;
import com.garrolia.obb.activities.JustReturnInvisibleActivity;
import com.garrolia.obb.nativeapi.UnityObbDownloadController;
import com.garrolia.utils.LogConsole;
import com.garrolia.utils.YesNoDialogHolder;
import com.garrolia.utils.activities.ActivityComponentAdapter;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class LoadObbComponent extends ActivityComponentAdapter implements IDownloaderClient {
    /**
     * Scale of the progress bar, set as its max in ensureInit: a fraction of 0.25 shows as 250,
     * which gives finer steps than 0 to 100.
     */
    private static final int MAX_PROGRESS = 1000;

    /**
     * Request codes tell apart which result arrives in onRequestPermissionsResult and
     * onActivityResult, so they must differ from each other.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 3927;
    private static final int GOING_FROM_JUST_RETURN_ACTIVITY_REQUEST_CODE = 1350;
    private static final int GOING_FROM_SETTINGS_REQUEST_CODE = 2035;

    private final Activity activity;
    /**
     * Holds the downloader connection tied to onResume and onPause, and carries the
     * toastCanBeShowed flag that limits the rejected-obb toast.
     */
    private final UnityObbDownloadController obbDownloadController = new UnityObbDownloadController();

    /**
     * Null until ensureInit inflates the layout; that null check is what makes inflation happen
     * once, and bind fills all the view fields below at the same time.
     */
    private View view;
    private ProgressBar progressBar;
    private TextView downloadProgressText;
    private View waitingNetworkIcon;
    private View errorPanel;
    private TextView errorPanelTitle;
    private TextView errorPanelDesc;
    private Button errorPanelButton;

    private YesNoDialogHolder useMobileNetworkOrNotDialogHolder;


    private View permissionTip;
    private View permissionDialog;
    private Button permissionDialogButton;

    private View progressPanel;

    /**
     * Unity game object that receives the IsObbLoaded message when the invisible activity returns.
     */
    private String obbDownloadViewGameObjectName;
    /**
     * True when the latest Unity check followed a completed download, so a failed check then means
     * the downloaded file itself was not accepted.
     */
    private boolean obbDownloaded;
    private LogConsole lc = new LogConsole("unity_LoadObbComponent");

    public LoadObbComponent(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts loading the obb on the UI thread
     * */
    public void loadObb(String obbDownloadViewGameObjectName) {
        this.obbDownloadViewGameObjectName = obbDownloadViewGameObjectName;
        // The work is handed to the UI thread because loadObbInternal inflates and changes views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lc.log("loadObb");
                loadObbInternal();
            }
        });
    }

    /**
     * Handles Unity's answer whether the obb could be loaded, on the UI thread
     * */
    public void onObbLoadedResult(final boolean obbLoaded) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lc.log("onObbLoadedResult "+obbLoaded);
                if (obbLoaded) {
                    // With no inflated layout there is no parent to remove the view from, so
                    // nothing happens.
                    if(view == null) return;
                    //remove the view - we expect that Unity will be visible
                    ((ViewGroup)view.getParent()).removeView(view);
                } else {
                    // A failed check right after STATE_COMPLETED means the download was not
                    // accepted; any other failure only restarts the flow below.
                    if (obbDownloaded) {
                        lc.logError("Unity does not except downloaded obb. Probably wrong obb uploaded to play market");
                        // The flag lives on the controller and is cleared here, so the toast shows
                        // at most once while it stays false.
                        if (obbDownloadController.toastCanBeShowed) {
                            obbDownloadController.toastCanBeShowed = false;
                            Toast.makeText(activity.getApplicationContext(),
                                    "Unity does not except downloaded obb. Probably wrong obb uploaded to play market",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Restarts the full sequence: storage state, permission probe, then the
                    // download.
                    loadObbInternal();
                }
            }
        });
    }

    ///////////////////////////////////////////
    /// Lifecycle
    ///////////////////////////////////////////

    @Override
    public void onResume() {
        // Connecting before the base resume lets downloader callbacks arrive as soon as the
        // activity is active; onPause disconnects in the reverse order.
        obbDownloadController.connect();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        obbDownloadController.disconnect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The invisible activity has already finished; its return is the moment to ask Unity
            // whether the obb now loads.
            case GOING_FROM_JUST_RETURN_ACTIVITY_REQUEST_CODE:
                lc.log("UnitySendMessage "+obbDownloadViewGameObjectName+" IsObbLoaded");
                UnityPlayer.UnitySendMessage(obbDownloadViewGameObjectName, "IsObbLoaded", "onObbLoadedResult");
                break;
            // If the permission is still not granted after settings, nothing changes and the
            // permission dialog stays on screen.
            case GOING_FROM_SETTINGS_REQUEST_CODE:
                //when returning from settings check storage permission again
                if(selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //force check from unity
                    forceUnityCheckObbFile(false);
                }
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                // Only the first entry is read because a single permission is requested; an empty
                // array counts as denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //force check from unity
                    forceUnityCheckObbFile(false);
                } else {
                    // When the system will no longer show its own prompt, the dialog's button is
                    // pointed at app settings instead of the system request.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        onUserSetAllwaysDeny();
                    } else {
                        onNeedStoragePermission();
                    }
                }
                return; // We handled the result of the storage permission
        }
    }

    ///////////////////////////////////////////
    /// IDownloaderClient
    ///////////////////////////////////////////

    @Override
    public void onServiceConnected(Messenger m) { }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {

        // Bytes are divided by 1048576 (2^20) for megabytes: 52428800 of 104857600 bytes prints as
        // 50 and 100 in the format string.
        long overallProgress = progress.mOverallProgress;
        long overallTotal = progress.mOverallTotal;
        // bytes are shown as megabytes
        downloadProgressText.setText(
                String.format(
                        Locale.getDefault(),
                        activity.getString(R.string.obb_download_progress_text),
                        1f*overallProgress / 1048576f,
                        1f*overallTotal/ 1048576f
                )
        );

        // Scales the done fraction to MAX_PROGRESS: 52428800 / 104857600 = 0.5, times 1000 gives
        // 500.
        progressBar.setProgress((int) (1f * overallProgress / overallTotal * MAX_PROGRESS));

        // The text shows only once a total size greater than zero is known.
        setVisible(overallTotal>0, downloadProgressText);
    }

    @Override
    public void onDownloadStateChanged(ObbDownloadState newState) {
        lc.log("onDownloadStateChanged "+newState);
        // Each state first hides the transient widgets, so every case below turns on only what it
        // needs and nothing from a previous state stays visible.
        setVisible(false, waitingNetworkIcon);
        setVisible(false, errorPanel);
        setVisible(false, useMobileNetworkOrNotDialogHolder.getDialog());

        switch (newState) {
            case STATE_FETCHING_URL:
            case STATE_CONNECTING:
                setVisible(true, waitingNetworkIcon);
                break;
            case STATE_COMPLETED:
                // Marks the check as post-download, so a failed answer from Unity shows the
                // rejected-obb toast.
                forceUnityCheckObbFile(true);
                break;
            // Both cellular pauses show the yes/no dialog over the waiting icon; its buttons
            // resume over cellular or over Wi-Fi.
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                setVisible(true, useMobileNetworkOrNotDialogHolder.getDialog());
                setVisible(true, waitingNetworkIcon);
                break;
            case STATE_PAUSED_ROAMING:
                // Roaming shows no retry button.
                showErrorPanel(activity.getString(R.string.state_paused_roaming), null, false);
                break;
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                showErrorPanel(activity.getString(R.string.mobile_android_upload1));
                break;
            case STATE_FAILED_FETCHING_URL:
            case STATE_PAUSED_NETWORK_UNAVAILABLE:
            case STATE_PAUSED_NETWORK_SETUP_FAILURE:
                showErrorPanel(activity.getString(R.string.mobile_lost_connection_desc), activity.getString(R.string.mobile_lost_connection_header));
                break;
            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_CANCELED:
            case STATE_FAILED:
                showErrorPanel(activity.getString(R.string.mobile_android_upload2));
                break;
            case STATE_FAILED_SDCARD_FULL:
                showErrorPanel(activity.getString(R.string.mobile_android_upload1));
                break;
            // Other states, such as an ongoing download, leave every widget hidden above as it is.
            default:
                //do nothing
                break;
        }
    }

    ///////////////////////////////////////////////
    /// Вспомогательные методы и классы с инитом
    ///////////////////////////////////////////////

    private void ensureInit(){
        // The stub removes itself from the hierarchy once inflated, so it can be inflated only
        // once; this check guards that.
        if(view == null) {
            view = ((ViewStub)activity.findViewById(R.id.obb_layout_stub)).inflate();
            // bind must come before setMax and initListeners, which use the fields it fills.
            bind();
            progressBar.setMax(MAX_PROGRESS);
            initListeners();
        }
    }

    private void bind() {
        view = activity.findViewById(R.id.obb_layout);
        progressBar = activity.findViewById(R.id.progress_bar);

        errorPanel = activity.findViewById(R.id.error_panel);
        errorPanelTitle = activity.findViewById(R.id.error_panel_title);
        errorPanelDesc = activity.findViewById(R.id.error_panel_desc);
        errorPanelButton = activity.findViewById(R.id.error_panel_button);

        permissionTip = activity.findViewById(R.id.permission_tip);
        permissionDialog = activity.findViewById(R.id.permission_dialog);
        permissionDialogButton = activity.findViewById(R.id.permission_dialog_button);

        downloadProgressText = activity.findViewById(R.id.download_progress_text);
        waitingNetworkIcon = activity.findViewById(R.id.waiting_network_icon);

        progressPanel = activity.findViewById(R.id.progress_panel);

        // The holder is created here, so every later use of its dialog needs bind to have run.
        useMobileNetworkOrNotDialogHolder = new YesNoDialogHolder(activity.findViewById(R.id.yes_no_dialog));
        // The waiting icon's frame animation is started once; afterwards only its visibility
        // changes.
        startBackgroundAnimation(R.id.waiting_network_icon_anim);
    }

    private void initListeners() {
        // The first retry action asks Unity to check again; startOrAttachObbDownload later
        // replaces it with one that restarts the download.
        errorPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forceUnityCheckObbFile(false);
            }
        });

        // Each button hides the dialog itself before the controller resumes in the chosen network
        // mode.
        useMobileNetworkOrNotDialogHolder.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisible(false, useMobileNetworkOrNotDialogHolder.getDialog());
                obbDownloadController.onResumeDownloadOverCellularClick();
            }
        });

        useMobileNetworkOrNotDialogHolder.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisible(false, useMobileNetworkOrNotDialogHolder.getDialog());
                obbDownloadController.onResumeDownloadOverWiFiClick();
            }
        });

        useMobileNetworkOrNotDialogHolder.getMessageTextView().setText(activity.getString(R.string.mobile_android_upload3));
    }

    ///////////////////////////////////////////////
    /// OBB
    ///////////////////////////////////////////////
    private void loadObbInternal() {
        this.ensureInit();

        // Hides every panel so that a restart after failure begins from a blank screen; only the
        // root is then shown.
        setVisible(false, errorPanel, downloadProgressText, waitingNetworkIcon,
                useMobileNetworkOrNotDialogHolder.getDialog(), progressPanel, permissionDialog, permissionTip);

        setVisible(true, view);

        // Проверка "Состояние SD-карты"
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Without mounted storage the obb cannot be stored, so the flow stops with the error
            // panel, whose button then asks Unity to check.
            showErrorPanel(activity.getString(R.string.mobile_android_upload1));
            return;
        }

        // The permission is probed by writing a real file into the obb directory; any failed write
        // is treated as a missing permission.
        if(!UnityObbDownloadController.tryWriteFileToObbDir(activity, "test_perm.obb", "we are testing if we can create an obb file without a permission")) {
            //if we can't create the file it means that we don't have the permission
            onNeedStoragePermission();
            return;
        }

        // Загрузка aplicationExpansions
        startOrAttachObbDownload();
    }

    private void showErrorPanel(String text) {
        showErrorPanel(text, null, true);
    }

    private void showErrorPanel(String text, String header) {
        showErrorPanel(text, header, true);
    }

    /**
     * The title is hidden with INVISIBLE rather than GONE, so it keeps its space when there is no
     * header, and it is shown only when one is given.
     */
    private void showErrorPanel(String text, String header, boolean showButton) {
        lc.log("showErrorPanel %s", text);
        setVisible(true, errorPanel);
        errorPanelTitle.setVisibility(View.INVISIBLE);
        if(header != null) {
            setVisible(true, errorPanelTitle);
            errorPanelTitle.setText(header);
        }
        errorPanelDesc.setText(text);
        // Button visibility follows showButton; what the button does depends on whether
        // startOrAttachObbDownload has already replaced its listener.
        setVisible(showButton, errorPanelButton);
    }

    private void showAppSettings() {
        // Opens this app's system details page; the return arrives in onActivityResult under
        // GOING_FROM_SETTINGS_REQUEST_CODE, where the permission is checked again.
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        i.setData(uri);
        activity.startActivityForResult(i, GOING_FROM_SETTINGS_REQUEST_CODE);
    }

    /**
     * Starting the invisible activity for a result delays the Unity check until onActivityResult
     * runs on its return.
     */
    private void forceUnityCheckObbFile(boolean obbDownloaded) {
        this.obbDownloaded = obbDownloaded;
        Intent justReturnIntent = new Intent(activity, JustReturnInvisibleActivity.class);
        // With no transition animation the round trip through the invisible activity is not
        // visible.
        justReturnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(justReturnIntent, GOING_FROM_JUST_RETURN_ACTIVITY_REQUEST_CODE);
    }

    private void startOrAttachObbDownload() {
        lc.log("startOrAttachObbDownload");
        // From here on the error button retries the download instead of asking Unity to check, so
        // network errors can be retried on the spot.
        errorPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOrAttachObbDownload();
            }
        });

        setVisible(true, progressPanel);
        // Passing this component registers it as the client that receives the progress and state
        // callbacks.
        obbDownloadController.startDownloadOrAttachIfExist(activity, this);
    }

    private void showPermissionDialog(String permission){
        // The answer comes back through onRequestPermissionsResult with
        // STORAGE_PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, STORAGE_PERMISSION_REQUEST_CODE);
    }

    /**
     * The check is chosen by the app's target SDK: from Android M ContextCompat reads the runtime
     * grant, and below it PermissionChecker, which also consults app ops, is used.
     */
    private boolean selfPermissionGranted(String permission) {
        boolean result = true;
        String packageName = activity.getPackageName();
        int targetSdkVersion = 0;

        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            lc.logError("packageName: %s\nexception: %s",(null == packageName)?"null": packageName, e);
            // When the package info cannot be read, the permission counts as not granted.
            return false;
        }

        if (targetSdkVersion >= Build.VERSION_CODES.M) { // targetSdkVersion >= Android M, we can
            // use Context#checkSelfPermission
            result = ContextCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_GRANTED;
        } else { // targetSdkVersion < Android M, we have to use PermissionChecker
            result = PermissionChecker.checkSelfPermission(activity, permission)
                    == PermissionChecker.PERMISSION_GRANTED;
        }

        return result;
    }

    /**
     * Hidden views use GONE, so they also give up their layout space.
     */
    private void setVisible(boolean visible, View... views) {
        for(View v : views) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Show permission dialog that asks for storage permission.
     * */
    private void onNeedStoragePermission() {
        lc.log("onNeedStoragePermission");
        // The dialog's button first leads to the system prompt; onUserSetAllwaysDeny reuses the
        // same dialog but sends the button to app settings.
        enablePermissionView(permissionDialog);
        permissionDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSystemPermissionDialog();
            }
        });
    }

    /**
     * User allways set DENY, so show tip how to set permision in settings
     * */
    private void onUserSetAllwaysDeny() {
        lc.log("onUserSetAllwaysDeny");
        enablePermissionView(permissionDialog);
        permissionDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAppSettings();
            }
        });
    }

    private void showSystemPermissionDialog() {
        lc.log("showSystemPermissionDialog");
        // Swaps the dialog for the tip while the system prompt is open; a denial brings the dialog
        // back through the result handler.
        enablePermissionView(permissionTip);
        showPermissionDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void enablePermissionView(View view)
    {
        // Shows only the view passed in, out of the dialog and the tip, and hides the other.
        setVisible(view == permissionDialog, permissionDialog);
        setVisible(view == permissionTip, permissionTip);
    }

    private void startBackgroundAnimation(int animatedViewId) {
        // The view's background must be an AnimationDrawable for this cast to work.
        AnimationDrawable animation = (AnimationDrawable) activity.findViewById(animatedViewId).getBackground();
        animation.start();
    }
}
