package com.veldatro.plugins.forceupdate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

/**
 * Shows one shared WebView over the activity's content area and forwards page button clicks to
 * Unity.
 */
public class ForceUpdateWebView {

    /**
     * One instance per context, reused by every call with that context. A view can have only one
     * parent, so it is attached only when not already present.
     */
    private static WebView webView;

    /**
     * Created and loaded on the first call and whenever the context changes, so that no view of an
     * old activity is kept. Later calls with the same context return the same view.
     */
    public static View getWebView(final Context context) {
        if (webView == null || webView.getContext() != context) {
            webView = new WebView(context);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            // Page scripts reach onButtonClicked as Android.onButtonClicked(...).
            webView.addJavascriptInterface(new ForceUpdateWebView(), "Android");
            webView.loadUrl("https://staging.game-studio.example/forceupdate/forceupdate.html");
        }
        return webView;
    }

    public static void showHTMLView(final Context context, final int width, final int height) {
        Activity act = (Activity) context;
        act.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup rootView = act.getWindow().getDecorView().findViewById(android.R.id.content);
                // A negative index means the page holding the web view is not on the content view.
                int idx = rootView.indexOfChild((View) getWebView(context).getParent());
                if (idx < 0) {
                    // Each margin is half the unused screen, e.g. 1000 px wide at width 80 gives
                    // (1000 - 800) / 2 = 100.
                    int left = (Util.getScreenWidth(context) - (width * Util.getScreenWidth(context)) / 100) / 2;
                    int top = (Util.getScreenHeight(context) - (height * Util.getScreenHeight(context)) / 100) / 2;
                    int right = (Util.getScreenWidth(context) - (width * Util.getScreenWidth(context)) / 100) / 2;
                    int bottom = (Util.getScreenHeight(context) - (height * Util.getScreenHeight(context)) / 100) / 2;
                    LinearLayout childView = new LinearLayout(context);
                    childView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    childView.setBackgroundColor(Color.TRANSPARENT);
                    childView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.setMargins(left, top, right, bottom);
                    childView.addView(getWebView(context), params);
                    rootView.addView(childView);
                }
            }
        });
    }

    /**
     * Removes the page holding the web view from the content view on the UI thread, and the web
     * view from that page, so that it can be shown again. Does nothing if no web view was ever
     * created.
     */
    public static void hideProgressBar(Context context) {
        try {
            Activity act = (Activity) context;
            View rootView = act.getWindow().getDecorView();
            if (webView != null) {
                final ViewGroup contentView = rootView.findViewById(android.R.id.content);
                contentView.post(new Runnable() {
                    public void run() {
                        int childCount = contentView.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            if (contentView.getChildAt(i) == webView.getParent()) {
                                ((ViewGroup) contentView.getChildAt(i)).removeView(webView);
                                contentView.removeViewAt(i);
                                contentView.postInvalidateDelayed(100L);
                                break;
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the WebView's script thread, not the UI thread. The button text goes to Unity
     * unchanged.
     */
    @JavascriptInterface
    public void onButtonClicked(String button) {
        Log.d("TAG", "onButtonClicked: " + button);
        UnityController.sendMessageToUnity("RGPluginManager", "onWebViewButtonClicked", button);
    }
}
