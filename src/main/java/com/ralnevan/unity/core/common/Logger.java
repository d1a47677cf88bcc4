package com.ralnevan.unity.core.common;

import android.util.Log;

/**
 * Debug log of the Unity plug-ins. The costly messages are built only when isEnabled says so
 * ("adb shell setprop log.tag.RalnevanUnity DEBUG" turns it on).
 */
public final class Logger
{
    private static final String TAG = "RalnevanUnity";

    public static boolean isEnabled()
    {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void log(String msg)
    {
        Log.d(TAG, msg);
    }

    public static void logf(String format, Object... args)
    {
        Log.d(TAG, String.format(format, args));
    }

    public static void warn(String msg)
    {
        Log.w(TAG, msg);
    }

    public static void error(String msg)
    {
        Log.e(TAG, msg);
    }
}
