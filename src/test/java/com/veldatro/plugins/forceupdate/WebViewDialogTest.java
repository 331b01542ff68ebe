/*
 * Checks WebViewDialog's contract with the game. The dialog loads the URL with JavaScript on and
 * shows only once the page has finished. Its window is sized from the two percent arguments, and
 * button names go to the given game object and method. A new dialog closes an earlier one, and an
 * empty message is sent when loading fails or the context is not an Activity.
 */
package com.veldatro.plugins.forceupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;
import com.veldatro.plugins.utilities.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {

    private static final String URL = "https://pages.example/offer.html";
    /**
     * What the game receives when no button answer is possible: the object and method passed to
     * showDialog, with an empty message.
     */
    private static final List<String> EMPTY_ANSWER = Arrays.asList("Offer", "onOfferClosed", "");

    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Messages from earlier tests are cleared so each test compares only its own.
        UnityPlayer.messages.clear();
    }

    @Test
    public void dialogShowsLoadedPageSizedInPercentAndReportsButtons() {
        WebViewDialog.showDialog(game, URL, 60, 80, "Offer", "onOfferClosed");
        assertEquals(URL, shadowOf(WebViewDialog.webView).getLastLoadedUrl());
        assertTrue(WebViewDialog.webView.getSettings().getJavaScriptEnabled());
        assertFalse(WebViewDialog.dialog.isShowing());

        WebViewDialogPage.finishLoading();
        assertTrue(WebViewDialog.dialog.isShowing());
        WindowManager.LayoutParams window = WebViewDialog.dialog.getWindow().getAttributes();
        // The fourth argument sets the width and the third the height: with 80 and 60 on a 480 x
        // 800 px screen the window is 384 x 480.
        assertEquals(Util.getScreenWidth(game) * 80 / 100, window.width);
        assertEquals(Util.getScreenHeight(game) * 60 / 100, window.height);

        WebViewDialogPage.pressButton("Update");
        assertEquals(Arrays.asList(Arrays.asList("Offer", "onOfferClosed", "Update")), UnityPlayer.messages);

        WebViewDialog.dismissDialog();
        assertFalse(WebViewDialog.dialog.isShowing());
    }

    @Test
    public void secondDialogClosesTheFirst() {
        WebViewDialog.showDialog(game, URL, 60, 80, "Offer", "onOfferClosed");
        WebViewDialogPage.finishLoading();
        AlertDialog first = WebViewDialog.dialog;
        // Showing a new dialog dismisses the one still up rather than stacking them.
        WebViewDialog.showDialog(game, URL, 60, 80, "Offer", "onOfferClosed");
        assertFalse(first.isShowing());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void loadErrorsAndNonActivityContextSendEmptyAnswer() {
        WebViewDialog.showDialog(game, URL, 60, 80, "Offer", "onOfferClosed");
        WebViewClient client = shadowOf(WebViewDialog.webView).getWebViewClient();
        // The older error callback, which takes an error code and a description, gives the first
        // empty answer.
        client.onReceivedError(WebViewDialog.webView, -2, "host lookup", URL);
        // The proxy answers true to isForMainFrame and false to every other call. The newer
        // callback therefore treats the failure as the main page's and sends the second empty
        // answer.
        WebResourceRequest mainPage = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (request, method, args) -> method.getName().equals("isForMainFrame"));
        client.onReceivedError(WebViewDialog.webView, mainPage, null);
        // An application context is not an Activity, so no dialog is shown and the third empty
        // answer is sent at once.
        WebViewDialog.showDialog(game.getApplicationContext(), URL, 60, 80, "Offer", "onOfferClosed");
        assertEquals(Arrays.asList(EMPTY_ANSWER, EMPTY_ANSWER, EMPTY_ANSWER), UnityPlayer.messages);
    }
}
