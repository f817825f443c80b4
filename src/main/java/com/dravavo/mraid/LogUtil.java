/*
 * Routes SDK log output to the Android log, choosing the priority from the level; exceptions are
 * written as their full stack trace.
 */
package com.dravavo.mraid;

import android.util.Log;

import com.rixengine.base.AlxLogLevel;

/**
 * ERROR goes to the error log, MARK to the debug log.
 */
public final class LogUtil {

    public static void log(AlxLogLevel level, String tag, Exception e) {
        print(level, tag, Log.getStackTraceString(e));
    }

    public static void log(AlxLogLevel level, String tag, String message) {
        print(level, tag, message);
    }

    public static void print(AlxLogLevel level, String tag, String message) {
        if (level == AlxLogLevel.ERROR) {
            // String.valueOf prints a null message as the text null.
            Log.e(tag, String.valueOf(message));
        } else {
            Log.d(tag, String.valueOf(message));
        }
    }
}
