/*
 * Checks four behaviours of ForceUpdateWebView. It lays its page over the game's content view,
 * centred by margins computed from the width and height percent. It adds the page only once and
 * removes it on hideProgressBar. It forwards script button presses to
 * RGPluginManager.onWebViewButtonClicked.
 */
package com.veldatro.plugins.forceupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.veldatro.plugins.utilities.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateWebViewTest {

    @Test
    public void pageOverlaysGameUntilHiddenAndReportsButtons() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);

        ForceUpdateWebView.showHTMLView(game, 80, 50);
        WebView webView = (WebView) ForceUpdateWebView.getWebView(game);
        assertEquals(1, content.getChildCount());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        int width = Util.getScreenWidth(game), height = Util.getScreenHeight(game);
        // Integer division rounds down at each step: a 321 px width gives 321*80/100 = 256, and
        // (321-256)/2 = 32.
        assertEquals((width - width * 80 / 100) / 2, params.leftMargin);
        assertEquals(params.leftMargin, params.rightMargin);
        assertEquals((height - height * 50 / 100) / 2, params.topMargin);
        assertEquals(params.topMargin, params.bottomMargin);

        // Showing again while the page is up keeps a single page on the content view.
        ForceUpdateWebView.showHTMLView(game, 80, 50);
        assertEquals(1, content.getChildCount());
        // The removal is posted, so the count drops to 0 only after the main looper is idled.
        ForceUpdateWebView.hideProgressBar(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, content.getChildCount());
        ForceUpdateWebView.showHTMLView(game, 80, 50);
        assertEquals(1, content.getChildCount());

        // Clears earlier messages so the list holds only the click's.
        UnityPlayer.messages.clear();
        ((ForceUpdateWebView) shadowOf(webView).getJavascriptInterface("Android")).onButtonClicked("Update");
        assertEquals(Arrays.asList(Arrays.asList("RGPluginManager", "onWebViewButtonClicked", "Update")), UnityPlayer.messages);
    }
}
