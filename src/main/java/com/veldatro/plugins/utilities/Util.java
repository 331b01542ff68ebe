/*
 * Gathers small static helpers that share no state besides the public context field. Each helper
 * takes the Context it works with; the field is there for code that has none of its own. showToast
 * is the only helper that defers its work, handing it to the main thread.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

/**
 * Shared helpers of the plug-ins. context is set by the caller (the game) before any getter of
 * DeviceUtility without a Context is used.
 */
public class Util {

    public static Context context;

    public static void showErrorLog(String message) {
        // Concatenating with an empty string turns a null message into the text "null" rather than
        // passing null to Log.e.
        Log.e("RG_Plugins", "" + message);
    }

    /**
     * True when the ConnectivityManager has an active network that is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which the null check
        // turns into false.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Opens the system's details screen of this app, where its permissions can be granted.
     */
    public static void openAppSettings(Context context) {
        // The data URI has the form package:<this app's package name>, which selects this app's
        // details screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /**
     * Shows a Toast on the UI thread, whatever thread calls it.
     */
    public static void showToast(final Context context, final String message, final int duration) {
        // The Runnable runs later on the main looper, so the toast appears after this method
        // returns, even when it is called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }
}
