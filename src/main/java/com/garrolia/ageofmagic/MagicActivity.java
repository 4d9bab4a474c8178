/*
 * Hosts the Unity player and chooses a graphics API for it at startup. Unity calls
 * storeGraphicsAPI with a semicolon-separated rule string, and saveSharedPrefs writes each field
 * under a fixed key in the shared preferences file. On later launches,
 * updateUnityCommandLineArguments reads those rules and appends at most one of -force-vulkan,
 * -force-gles30 or -force-gles20. The static mContext, set at the start of onCreate, is what every
 * preference helper reads from. Other helpers report free disk space, country code and a channel
 * name from the manifest, and new intents are forwarded to Firebase messaging.
 */
package com.garrolia.ageofmagic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.ViewGroup;

import com.garrolia.obb.activities.components.LoadObbComponent;
import com.garrolia.utils.activities.CompositeUnityActivity;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;

public class MagicActivity extends CompositeUnityActivity {
    /**
     * Static and null until onCreate runs; every preference lookup in this class dereferences it.
     */
    public static Context mContext;
    private LoadObbComponent loadObbComponent;
    private final String TAG = "MagicActivity";
    private final String GraphicsTAG = "DynamicGraphicsAPI";
    /**
     * This is the same file name as Backup.SHARED, so the graphics rules live in the backed-up
     * file next to the device ID.
     */
    private final String SHARED = "AOMAndroidShared";

    /**
     * Stored as an int, and saveSharedPrefs writes it every time it runs, so its presence marks
     * that storeGraphicsAPI has run at least once.
     */
    private final String GLES2VERSION = "GLES2Version";
    private final String GLES2MANUFACTURERS = "GLES2Manufacturers";
    private final String GLES2MODELS = "GLES2Models";
    private final String GLES2GPU = "GLES2Gpu";
    private final String VULKANMANUFACTURERS = "VulkanManufacturers";
    private final String VULKANMODELS = "VulkanModels";
    private final String VULKANGPU = "VulkanGpu";
    private final String GLES3MANUFACTURERS = "GLES3Manufacturers";
    private final String GLES3MODELS = "GLES3Models";
    private final String GLES3GPU = "GLES3Gpu";
    private final String GraphicsDeviceName = "graphicsDeviceName";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Rebuilds the incoming intent as a RECEIVE action with the same extras and data, so the
        // Firebase service can handle the message.
        Intent forwardIntent = new Intent(this, MessageForwardingService.class);
        forwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        forwardIntent.putExtras(intent);
        forwardIntent.setData(intent.getData());
        MessageForwardingService.enqueueWork(this, forwardIntent);
    }

    public void killApp()
    {
        // Ends the whole process with status 0, not just this activity.
        System.exit(0);
    }

    public void storeGraphicsAPI(String gAPI, String gDeviceName) {
        // Both inputs are lowercased so that checkStrings can match them against lowercased device
        // strings.
        String lowerAPI = gAPI.toLowerCase();
        String lowerDeviceName = gDeviceName.toLowerCase();
        Log.i(GraphicsTAG, "[DynamicGraphicsAPI] Store graphics api: " + lowerAPI);
        Log.i(GraphicsTAG, "[DynamicGraphicsAPI] Store graphics api " + GraphicsDeviceName + ":  " + lowerDeviceName);

        // The position of each key is the position of its field in gAPI. For example,
        // "24;samsung;;mali" stores GLES2Version=24, GLES2Manufacturers="samsung", GLES2Models="",
        // GLES2Gpu="mali", and empty values for the rest.
        String[] keyArray = {GLES2VERSION, GLES2MANUFACTURERS, GLES2MODELS, GLES2GPU, VULKANMANUFACTURERS, VULKANMODELS, VULKANGPU, GLES3MANUFACTURERS, GLES3MODELS, GLES3GPU};
        saveSharedPrefs(lowerAPI.split(";"), keyArray, lowerDeviceName);
    }

    public LoadObbComponent getLoadObbComponent() {
        return loadObbComponent;
    }

    public String getDeviceModel(){
        return Build.MODEL;
    }

    private boolean initialAppLaunch(){
        // Returns true until the first storeGraphicsAPI call, because no rules are stored before
        // then.
        return !(mContext.getSharedPreferences(SHARED, Context.MODE_PRIVATE)).contains(GLES2VERSION);
    }

    private String initialAppLaunchCmdLine(String cmdLine){
        // With no stored rules yet, only the manufacturer check applies, and only OnePlus devices
        // get Vulkan.
        boolean is_OnePlus = android.os.Build.MANUFACTURER.toLowerCase().contains("oneplus");
        if (!is_OnePlus)
            return cmdLine;
        // Workaround for OnePlus devices
        return combineCommandLineArgument(cmdLine, "-force-vulkan");
    }

    private void saveSharedPrefs(String[] data, String[] keys, String gDeviceName){
        final SharedPreferences.Editor editor = mContext.getSharedPreferences(SHARED, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keys.length; i++)
        {
            // Only GLES2VERSION is stored as an int. Fields missing because gAPI was short, or
            // because split dropped trailing empty fields, fall back to 0 or "".
            if (isInteger(keys[i])){
                int glesVer = 0;
                if(data.length > i)
                    glesVer = Integer.parseInt(data[i]);
                editor.putInt(keys[i], glesVer);
            }
            else {
                String value = "";
                if(data.length > i)
                    value = data[i];
                editor.putString(keys[i], value);
            }
        }
        // The GPU name is stored on its own, because forceVulkan and each GPU list match against
        // it.
        editor.putString(GraphicsDeviceName, gDeviceName);
        editor.commit();
    }

    private boolean isInteger(String key){
        return key.equals(GLES2VERSION);
    }

    private String combineCommandLineArgument(String cmdLine, String arg) {
        if (arg == null || arg.isEmpty()) {
            return cmdLine;
        }
        // Joins with one space, and a null or empty cmdLine yields arg alone. For example, "-a"
        // with "-force-vulkan" becomes "-a -force-vulkan".
        return cmdLine != null && !cmdLine.isEmpty() ? cmdLine + " " + arg : arg;
    }

    private int tryParse(String data, int defaultVal) {
        try {
            return Integer.parseInt(data);
        }
        catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * The Adreno rule fires when any space-separated word of the stored GPU name parses to 600 or
     * more. "adreno (tm) 640" matches because 640 >= 600, while words that are not numbers count
     * as 0 through tryParse. "adreno 540" falls through to the Vulkan lists.
     */
    private boolean forceVulkan(){
        final SharedPreferences sharedPrefs = mContext.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
        String gDeviceName = sharedPrefs.getString(GraphicsDeviceName, "");
        Log.i(GraphicsTAG,"[DynamicGraphicsAPI] check for adreno 600+, " + GraphicsDeviceName + " = '" + gDeviceName + "'");
        if (gDeviceName.contains("adreno")){
            String[] words = gDeviceName.split(" ");
            for (int i = 0; i < words.length; i++) {
                if (tryParse(words[i], 0) >= 600) {
                    return true;
                }
            }
        }
        if (checkManufacturersAndModels(VULKANMANUFACTURERS, VULKANMODELS, VULKANGPU))
            return true;
        return false;
    }

    private boolean forceES3(){
        if (checkManufacturersAndModels(GLES3MANUFACTURERS, GLES3MODELS, GLES3GPU))
            return true;
        return false;
    }

    private boolean forceES2(){
        final SharedPreferences sharedPrefs = mContext.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
        int glesMinVer = sharedPrefs.getInt(GLES2VERSION, 0);
        // The stored value acts as a highest SDK level, and 0 turns this rule off. For example,
        // with 24 stored, a device at SDK 23 or 24 is forced to ES2.
        if (glesMinVer != 0 && (Build.VERSION.SDK_INT <= glesMinVer))
            return true;
        if (checkManufacturersAndModels(GLES2MANUFACTURERS, GLES2MODELS, GLES2GPU))
            return true;
        return false;
    }

    /**
     * Returns true if any one of the three comma-separated lists matches: the manufacturer, the
     * model, or the stored GPU name.
     */
    private boolean checkManufacturersAndModels(String manufacturersKey, String modelsKey, String gpuKey){
        final SharedPreferences sharedPrefs = mContext.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
        // An empty stored value splits to a single "", which checkStrings skips, so an empty list
        // never matches.
        String [] manufacturersArr = sharedPrefs.getString(manufacturersKey, "").split(",");
        String [] modelsArr = sharedPrefs.getString(modelsKey, "").split(",");
        String [] gpusArr = sharedPrefs.getString(gpuKey, "").split(",");
        String gDeviceName = sharedPrefs.getString(GraphicsDeviceName, "");

        if (checkStrings(manufacturersArr, Build.MANUFACTURER))
            return true;
        if (checkStrings(modelsArr, Build.MODEL))
            return true;
        if (checkStrings(gpusArr, gDeviceName))
            return true;
        return false;
    }

    private boolean checkStrings(String[] strArray, String strCheck) {
        // Uses a substring test against a lowercased device string; list entries were already
        // lowercased when stored. For example, the entry "sm-g" matches the model "SM-G973F".
        strCheck = strCheck.toLowerCase();
        for (int i = 0; i < strArray.length; i++) {
            if (!strArray[i].equals("") && strCheck.contains(strArray[i]))
                return true;
        }
        return false;
    }

    @Override
    protected void onDestroy () {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Assigned before anything else so the preference helpers have a context to read from.
        mContext = MagicActivity.this;
        Log.i(TAG, "================================================================");
        Log.i(TAG, ",~'`'~,.,~'`'~,.,~' --====[ onCreate ]====-- '~,.,~'`'~,.,~'`'~,");
        Log.i(TAG, "================================================================");
        // Any existing player is shut down before the base class creates the activity again.
        if (mUnityPlayer != null)
        {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onCreate(bundle);
        // Lays the obb layout over the whole screen on top of the existing content.
        addContentView(getLayoutInflater().inflate(R.layout.obb_layout_holder, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadObbComponent = new LoadObbComponent(this);
        AddComponent(loadObbComponent);
        // Uncaught exceptions on any thread are passed, with their message and stack trace, to the
        // Unity object AndroidErrorHandler's Handle method, and are also logged.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            UnityPlayer.UnitySendMessage("AndroidErrorHandler", "Handle", "" + e.getMessage() + " : " + Log.getStackTraceString(e));
            Log.e(TAG, e.getMessage() + " : " + Log.getStackTraceString(e));
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // Checks run in a fixed order: first launch, then Vulkan, ES3 and ES2. The first match
        // wins, so a device matching both the Vulkan and ES2 rules gets only -force-vulkan.
        if (initialAppLaunch())
            return initialAppLaunchCmdLine(cmdLine);
        if (forceVulkan())
            return combineCommandLineArgument(cmdLine, "-force-vulkan");
        if (forceES3())
            return combineCommandLineArgument(cmdLine, "-force-gles30");
        if (forceES2())
            return combineCommandLineArgument(cmdLine, "-force-gles20");
        return cmdLine;
    }

    public long getFreeDiskspace(String filepath) {
        // Returns -1 when the path is under none of the known roots or when reading the filesystem
        // throws.
        long result = -1;
        try {
            result = getAvailableBytes(getFilesystemRoot(filepath));
        }
        catch (Exception e) {
            Log.e(TAG, "getFreeDiskspace: failed for '" + filepath + "' with exception:", e);
        }
        return result;
    }

    public String getCountryCode()
    {
        try {
            return Locale.getDefault().getCountry();
        }
        catch (Exception e) {
            Log.e(TAG, "getCountryCode: failed call with exception:", e);
        }
        // "RU" is returned only when reading the locale throws; an empty country is returned as it
        // is.
        return "RU";
    }

    public String getUdpChannel()
    {
        // Reads the CHANNEL_NAME meta-data entry from the manifest, and returns null if the
        // package lookup fails.
        String packageName = this.getPackageName();
        PackageManager pm = this.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bd = applicationInfo.metaData;
            return bd.getString("CHANNEL_NAME");
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "GetUdpChannel: failed to obtain application info: " + packageName);
        }
        return null;
    }

    private static File getFilesystemRoot(String filepath) {
        // Roots are tried in a fixed order (download cache, external storage, then data), matching
        // by path prefix. The exception thrown when none matches is caught by getFreeDiskspace.
        File result = Environment.getDownloadCacheDirectory();
        if (filepath.startsWith(result.getPath()))
            return result;
        result = Environment.getExternalStorageDirectory();
        if (filepath.startsWith(result.getPath()))
            return result;
        result = Environment.getDataDirectory();
        if (filepath.startsWith(result.getPath()))
            return result;
        throw new IllegalArgumentException("Cannot determine filesystem root for " + filepath);
    }

    private static long getAvailableBytes(File root) {
        StatFs stat = new StatFs(root.getPath());
        // Keep a few blocks in reserve
        long overhead = 4;
        // Four blocks are kept back. For example, 1000 free blocks of 4096 bytes gives 996 * 4096
        // = 4,079,616 bytes, and fewer than four free blocks gives a negative result.
        return (stat.getAvailableBlocksLong() - overhead) * stat.getBlockSizeLong();
    }

}
