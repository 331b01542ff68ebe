/*
 * Drives every plug-in entry point from one Robolectric test in the order a game would, printing
 * each result rather than asserting it. All steps share one game Activity and the static state of
 * the plug-in classes, so order matters. Util.context is set before any DeviceUtility getter, and
 * the network steps build on the state the first check leaves. Robolectric's main looper runs
 * posted work only when idle is called. UnityPlayer.messages is never cleared here, so its counts
 * grow across steps and the last print lists every message in send order.
 */
package com.veldatro.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.veldatro.plugins.forceupdate.ForceUpdateWebView;
import com.veldatro.plugins.forceupdate.WebViewDialog;
import com.veldatro.plugins.forceupdate.WebViewDialogPage;
import com.veldatro.plugins.permission.PermissionManagerActivity;
import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.RGInternetConnectionUtil;
import com.veldatro.plugins.utilities.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import localhost.PingServer;

/**
 * The start: plays Unity's part. It starts a game Activity, sets Util.context as a Unity script
 * does, then calls each entry point once and prints what it returned. The Unity stand-in
 * prints every message that the plug-ins send back. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void print(String label, Object result) {
        System.out.println(label + ": " + result);
    }

    private static void idle() {
        // Robolectric holds work posted to the main looper until it is idled, so broadcasts,
        // posted removals and toasts happen only after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, at most 5 s, for what a background thread of the plug-in does. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms up to 100 times; on time-out it returns quietly, so the following
        // print shows whatever value is there at that moment.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void play() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come before the DeviceUtility calls below, which take no Context.
        Util.context = game;
        // Gives getAndroidId a known value to read, and getAndroidIdMD5 one to hash.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7d2b4a60");

        print("android id", DeviceUtility.getAndroidId() + ", MD5 " + DeviceUtility.getAndroidIdMD5());
        print("device", DeviceUtility.getDeviceManufacturer() + " " + DeviceUtility.getDeviceModel() + ", API "
                + DeviceUtility.getAPILevel() + ", language " + DeviceUtility.getDeviceLanguage() + ", ABIs "
                + DeviceUtility.getCPU_ABI1() + " " + DeviceUtility.getCPU_ABI2());
        print("cpuinfo lines", DeviceUtility.getCPUInfo().split("\n").length);
        print("app", DeviceUtility.getApplicationName() + " " + DeviceUtility.getBundleIdentifier() + " "
                + DeviceUtility.getAppVersionName() + " (" + DeviceUtility.getAppVersionCode() + "), build "
                + DeviceUtility.getBuildVersion() + ", data dir " + DeviceUtility.getAppDataDir());

        // The first call may print null, since the id is looked up on a background thread that
        // this call starts.
        print("advertiser id, first call", DeviceUtility.getAdvertiserId());
        waitFor(() -> DeviceUtility.getAdvertiserId() != null);
        print("advertiser id, after the lookup", DeviceUtility.getAdvertiserId());

        // With no Play services package installed this returns false and shows an error dialog,
        // which is dismissed right after so it does not stay over the steps that follow.
        print("Play services", DeviceUtility.checkPlayServices(game) + ", error dialog showing "
                + ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        print("network connected", DeviceUtility.isNetworkConnected() + ", ADM " + DeviceUtility.isADMAvailable());

        PingServer server = new PingServer();
        // The first check pings the local server's 204 answer and reports to the onInternetChanged
        // method of the RGPluginManager object.
        RGInternetConnectionUtil.initializeInternetMonitoring(game, server.url(204), 1, "RGPluginManager", "onInternetChanged");
        // The first message is that check's report, sent from a background thread, so it is waited
        // for.
        waitFor(() -> UnityPlayer.messages.size() > 0);
        print("internet", RGInternetConnectionUtil.isInternetAvailable() + ", strength "
                + RGInternetConnectionUtil.getReachabilityStrength());

        server.stop();
        // With the server stopped, a connectivity broadcast makes the registered receiver run a
        // new check. idle delivers the broadcast, and the wait is for the second message, sent
        // because availability went from up to down.
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        waitFor(() -> UnityPlayer.messages.size() > 1);
        print("internet after a network change with the server gone", RGInternetConnectionUtil.isInternetAvailable()
                + ", strength " + RGInternetConnectionUtil.getReachabilityStrength());

        // The monitoring loop starts and stops on another thread, so each state is waited for
        // before it is printed. stopMonitoringInternetConnection also unregisters the connectivity
        // receiver, so the count printed is what is left after it.
        RGInternetConnectionUtil.startMonitoringInternetConnection();
        waitFor(() -> RGInternetConnectionUtil.isInternetMonitoringInProgress());
        print("monitoring", RGInternetConnectionUtil.isInternetMonitoringInProgress());
        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        waitFor(() -> !RGInternetConnectionUtil.isInternetMonitoringInProgress());
        print("after stopMonitoringInternetConnection", "monitoring " + RGInternetConnectionUtil.isInternetMonitoringInProgress()
                + ", receivers left " + shadowOf(game.getApplication()).getRegisteredReceivers().size());

        ViewGroup content = game.findViewById(android.R.id.content);
        // Adds the update page over the game's content view at 80 percent of the width and 60
        // percent of the height, centred by equal margins; on a 1000 x 500 px screen that is 100
        // px on every side.
        ForceUpdateWebView.showHTMLView(game, 80, 60);
        WebView pageView = (WebView) ForceUpdateWebView.getWebView(game);
        ViewGroup.MarginLayoutParams page = (ViewGroup.MarginLayoutParams) pageView.getLayoutParams();
        print("force-update page", "pages on the game " + content.getChildCount() + ", margins " + page.leftMargin + " "
                + page.topMargin + " " + page.rightMargin + " " + page.bottomMargin);
        ((ForceUpdateWebView) shadowOf(pageView).getJavascriptInterface("Android")).onButtonClicked("Update");
        // After the script-interface click above sends onWebViewButtonClicked with Update, the
        // page is taken off the content view by posted work, so the count drops only after idle.
        ForceUpdateWebView.hideProgressBar(game);
        idle();
        print("force-update page after hideProgressBar", "pages on the game " + content.getChildCount());

        // The third and fourth numbers are height and width percent, so this dialog is half the
        // screen's height and 70 percent of its width. It stays hidden until the page has loaded,
        // and answers go to Offer.onOfferAnswer.
        WebViewDialog.showDialog(game, "https://pages.example/offer.html", 50, 70, "Offer", "onOfferAnswer");
        AlertDialog dialog = WebViewDialogPage.dialog();
        print("dialog before the page has loaded", "showing " + dialog.isShowing());
        // Robolectric's WebView loads nothing, so the finished-loading call is made by hand, and
        // that call shows the dialog.
        WebViewDialogPage.finishLoading();
        print("dialog after the page has loaded", "showing " + dialog.isShowing() + ", window "
                + dialog.getWindow().getAttributes().width + " x " + dialog.getWindow().getAttributes().height
                + " on a screen of " + Util.getScreenWidth(game) + " x " + Util.getScreenHeight(game));
        // Sends Later to Offer.onOfferAnswer, as the page's script would.
        WebViewDialogPage.pressButton("Later");
        WebViewDialog.dismissDialog();
        print("dialog after dismissDialog", "showing " + dialog.isShowing());

        // Not every required permission is granted here, so startActivity starts the gate Activity
        // instead of launching the game. The screen is then built from the intent it sent, and
        // setup runs it until the education dialog shows.
        PermissionManagerActivity.startActivity(game);
        PermissionManagerActivity screen =
                Robolectric.buildActivity(PermissionManagerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        AlertDialog education = ShadowAlertDialog.getLatestAlertDialog();
        print("permission dialog: " + shadowOf(education).getTitle(), shadowOf(education).getMessage());
        // The back key is refused with a toast, and the dialog stays up.
        education.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        print("permission dialog, back key", ShadowToast.getTextOfLatestToast() + ", dialog showing " + education.isShowing());
        // The positive button makes the screen ask the system for the listed permissions.
        education.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        print("system asked for", String.join(", ", request.requestedPermissions));
        // Plays the system prompt: every requested permission is granted on the application, then
        // the result arrives with an all-zero array, which reads as PERMISSION_GRANTED for each,
        // and the screen finishes and launches the game.
        shadowOf(game.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        print("permission screen finished", screen.isFinishing());

        // Lists every message the run sent, since the list was never cleared.
        print("Unity received, in order", UnityPlayer.messages);
    }
}
