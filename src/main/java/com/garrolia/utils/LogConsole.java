/*
 * Tagged logging: log writes debug output to logcat, while logError writes to both logcat and
 * Crashlytics. Both pass the message through String.format, so a literal percent sign must be
 * doubled.
 */
package com.garrolia.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class LogConsole
{
    private final String logTag;
    
    public LogConsole(final String _logTag)
    {
        logTag = _logTag;
    }

    public void log(final String format, final Object... args)
    {
        Log.d(logTag, String.format(format, args));
    }

    public void logError(final String format, final Object... args)
    {
        final String message = String.format(format, args);
        Log.e(logTag, message);
        Crashlytics.log(Log.ERROR, logTag, message);
    }
}
