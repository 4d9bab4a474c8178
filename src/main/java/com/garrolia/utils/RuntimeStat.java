/*
 * Reads memory figures from the Android platform in two ways: collect() copies system memory info
 * and native heap sizes into public static fields that other code can poll, and dumpMem() builds a
 * sectioned text report from ActivityManager, Runtime and Debug and writes it to the log. The
 * static ActivityManager field is fetched from UnityPlayer.currentActivity when the class
 * initializes, so the class must first be used after that activity exists. humanReadableSize
 * formats the byte counts in the report.
 */
package com.garrolia.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class RuntimeStat {
    public static long totalMem,
            availMem,
            threshold;

    public static long nativeHeap, nativeAlloc;

    /**
     * If currentActivity is null when the class loads, this initializer throws and the class fails
     * to initialize.
     */
    private static ActivityManager _activityManager =
            (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
    /**
     * One shared MemoryInfo is reused, so each collect() call overwrites its fields in place.
     */
    private static ActivityManager.MemoryInfo _memoryInfo = new ActivityManager.MemoryInfo();

    /**
     * Overwrites all five public fields on each call, with every value in bytes.
     */
    public static void collect() {
        _activityManager.getMemoryInfo(_memoryInfo);

        totalMem = _memoryInfo.totalMem;
        availMem = _memoryInfo.availMem;
        threshold = _memoryInfo.threshold;

        nativeHeap = Debug.getNativeHeapSize();
        nativeAlloc = Debug.getNativeHeapAllocatedSize();
    }

    /**
     * Chooses the unit by integer division, so 1536 gives 1536/1024 = 1 and prints "1.50 Kb", and
     * 512 prints "512 b". Zero and negative values fall through to "%d b". Formatting uses the
     * default locale, so the decimal separator can vary.
     */
    private static String humanReadableSize(long bytes) {
        if (bytes / 1048576 > 0) {
            return String.format("%.2f Mb", (float) bytes / 1048576);
        } else if (bytes / 1024 > 0) {
            return String.format("%.2f Kb", (float) bytes / 1024);
        }

        return String.format("%d b", bytes);
    }

    public static void dumpMem() {
        Activity activity = UnityPlayer.currentActivity;
        StringBuilder str = new StringBuilder();
        str.append("==== ActivityManager:\n");

        ActivityManager.RunningAppProcessInfo myProc = new ActivityManager.RunningAppProcessInfo();
        // Fills myProc with the state of the calling process, which includes its last trim level.
        ActivityManager.getMyMemoryState(myProc);
        str.append("lastTrimLevel: ").append(myProc.lastTrimLevel).append("\n");

        final ActivityManager activityManager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class values are already in megabytes, so " Mb" is appended directly instead
        // of calling humanReadableSize.
        str.append("getMemoryClass: ").append(activityManager.getMemoryClass()).append(" Mb\n");
        str.append("getLargeMemoryClass: ").append(activityManager.getLargeMemoryClass()).append(" Mb\n");

        str.append("==== ActivityManager.MemoryInfo:\n");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        str.append("totalMem: ").append(humanReadableSize(memoryInfo.totalMem)).append("\n");
        str.append("threshold: ").append(humanReadableSize(memoryInfo.threshold)).append("\n");
        str.append("availMem: ").append(humanReadableSize(memoryInfo.availMem)).append("\n");
        str.append("lowMemory: ").append(memoryInfo.lowMemory).append("\n");

        str.append("==== Runtime:\n");
        Runtime runtime = Runtime.getRuntime();
        str.append("maxMemory: ").append(humanReadableSize(runtime.maxMemory())).append("\n");
        str.append("totalMemory: ").append(humanReadableSize(runtime.totalMemory())).append("\n");
        str.append("freeMemory: ").append(humanReadableSize(runtime.freeMemory())).append("\n");

        str.append("==== Debug:\n");
        str.append("getNativeHeapSize: ").append(humanReadableSize(Debug.getNativeHeapSize())).append("\n");
        str.append("getNativeHeapAllocatedSize: ").append(humanReadableSize(Debug.getNativeHeapAllocatedSize())).append("\n");
        str.append("getNativeHeapFreeSize: ").append(humanReadableSize(Debug.getNativeHeapFreeSize())).append("\n");

        str.append("==== Debug.MemoryInfo:\n");
        final Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debugMemoryInfo);

        // Debug.MemoryInfo reports PSS in kilobytes. Multiplying by 1024L converts the value to
        // bytes in long arithmetic, so large values cannot overflow int.
        str.append("dalvikPss: ").append(humanReadableSize(debugMemoryInfo.dalvikPss * 1024L)).append("\n");
        str.append("nativePss: ").append(humanReadableSize(debugMemoryInfo.nativePss * 1024L)).append("\n");
        str.append("otherPss: ").append(humanReadableSize(debugMemoryInfo.otherPss * 1024L)).append("\n");

        // These stat values are already strings, so they are appended without any unit conversion.
        for (Map.Entry<String, String> entry : debugMemoryInfo.getMemoryStats().entrySet()) {
            str.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        str.append("getTotalPss: ").append(humanReadableSize(debugMemoryInfo.getTotalPss() * 1024L)).append("\n");

        // The whole report goes out as a single message at error level under the tag
        // "RuntimeStat".
        Log.e("RuntimeStat", str.toString());
    }
}
