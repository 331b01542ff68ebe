/*
 * Shows a web page in a modal AlertDialog sized as a percentage of the screen, and reports the
 * outcome to a Unity object. showDialog cancels any dialog still showing, computes the pixel size
 * and stores the Unity target, then createDialog builds a WebView whose client and JavaScript
 * bridge are one WebViewDialog instance. The dialog stays hidden until onPageFinished shows it.
 * Load errors send an empty string to the stored Unity object and function, and a page button
 * click sends the button's string. All state is static, so one dialog exists at a time, and the
 * size and target must be set before createDialog reads them.
 */
package com.veldatro.plugins.forceupdate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

public class WebViewDialog extends WebViewClient {
    /**
     * Replaced by every createDialog call; only the latest view is referenced.
     */
    protected static WebView webView;
    /**
     * Pixel sizes derived from the caller's percentages in showDialog and applied both at creation
     * and after show.
     */
    private static int dialogHeight;
    private static int dialogWidth;
    /**
     * The current dialog; it is created hidden and shown by onPageFinished.
     */
    protected static AlertDialog dialog;

    /**
     * Static so that the client and bridge instances, which are separate calls, all reach the same
     * Unity target.
     */
    private static String unityGameObject;
    private static String unityFunction;

    /**
     * The height and width arguments are percentages of the screen, not pixels.
     */
    public static void showDialog(Context context, String url, int height, int width, String unityObjectToCallBackOnResponse, String unityObjectFunctionToCallBackOnResponse) {
        try {
            dismissDialog();
            RGPluginsLog.d("WebViewDialog.showDialog()->>urlAddress:" + url);
            RGPluginsLog.d("WebViewDialog.showDialog()->>heightPercentage:" + height);
            RGPluginsLog.d("WebViewDialog.showDialog()->>widthPercentage:" + width);
            // Multiplying before dividing keeps precision: a 1080-pixel screen at 80 percent gives
            // 1080 * 80 / 100 = 864.
            dialogWidth = (Util.getScreenWidth(context) * width) / 100;
            dialogHeight = (Util.getScreenHeight(context) * height) / 100;
            unityGameObject = unityObjectToCallBackOnResponse;
            unityFunction = unityObjectFunctionToCallBackOnResponse;

            Activity act = (Activity) context;
            // Not shown here; loadUrl returns before the page loads, and onPageFinished shows this
            // dialog later.
            dialog = createDialog(context, url);
        } catch (Exception e) {
            // Any failure while building gives Unity the same empty-string answer as a load error.
            UnityController.sendMessageToUnity(unityObjectToCallBackOnResponse, unityObjectFunctionToCallBackOnResponse, "");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Reads dialogWidth and dialogHeight, so they must be set first. The new WebViewDialog serves
     * as both client and the "Android" object, so page script can call onButtonClicked.
     */
    public static AlertDialog createDialog(Context context, String url) {
        WebViewDialog webViewDialog = new WebViewDialog();
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(webViewDialog, "Android");
        webView.setWebViewClient(webViewDialog);
        webView.loadUrl(url);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(webView);
        // Back key and outside touches cannot close it; only dismissDialog does.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        return dialog;
    }

    /**
     * Delaying show until here keeps the user from seeing a blank page while it loads.
     */
    public void onPageFinished(WebView view, String url) {
        if (dialog != null) {
            RGPluginsLog.d("WebViewDialog.onPageFinished()->>Web View Load Complete");
            dialog.show();
            // After show: a floating window takes wrap_content when its decor is first built.
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    /**
     * Older callback; every error it reports sends an empty string to Unity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("TAG", "Received error in Deprecated API, Web View");
        UnityController.sendMessageToUnity(unityGameObject, unityFunction, "");
    }

    /**
     * Newer callback; it also fires for failed subresources, but only a failed main page sends an
     * empty string to Unity.
     */
    @TargetApi(android.os.Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.d("TAG", "Received error in New API, Web View");
        if (request.isForMainFrame())
            UnityController.sendMessageToUnity(unityGameObject, unityFunction, "");
    }

    /**
     * Forwards the page's button string to the stored Unity target; the dialog is left open, so
     * closing it is up to dismissDialog.
     */
    @JavascriptInterface
    public void onButtonClicked(String button) {
        Log.d("TAG", "onButtonClicked: " + button);
        UnityController.sendMessageToUnity(unityGameObject, unityFunction, button);
    }
}
