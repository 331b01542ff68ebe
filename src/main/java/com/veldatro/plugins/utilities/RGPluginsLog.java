/*
 * Sends debug lines under the fixed RG_Plugins tag, while importantLog writes at info level under
 * whatever tag the caller passes.
 */
package com.veldatro.plugins.utilities;

import android.util.Log;

/**
 * Log lines of the plug-ins.
 */
public class RGPluginsLog {

    private static final String TAG = "RG_Plugins";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void importantLog(String tag, String message) {
        Log.i(tag, message);
    }
}
