/*
 * Reaches WebViewDialog's package-level dialog and webView fields from within the same package,
 * and makes by hand the calls that a real page would trigger.
 */
package com.veldatro.plugins.forceupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

/**
 * Plays the page in WebViewDialog's WebView, which Robolectric's WebView does not load.
 */
public class WebViewDialogPage {

    public static AlertDialog dialog() {
        return WebViewDialog.dialog;
    }

    /** What the WebView engine does when the page has loaded. */
    public static void finishLoading() {
        // Passes the URL last loaded, which is the one showDialog was given.
        shadowOf(WebViewDialog.webView).getWebViewClient().onPageFinished(WebViewDialog.webView,
                shadowOf(WebViewDialog.webView).getLastLoadedUrl());
    }

    /** What the page's script does when a button is pressed. */
    public static void pressButton(String button) {
        ((WebViewDialog) shadowOf(WebViewDialog.webView).getJavascriptInterface("Android")).onButtonClicked(button);
    }
}
