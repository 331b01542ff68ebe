/*
 * Walks the permission gate through its paths by playing the game, the user and the system prompt.
 * The list the tests run with names CAMERA and RECORD_AUDIO, and granting CAMERA alone lets the
 * game go on, so only CAMERA counts as required. Each path ends in one of two ways: the screen
 * finishes and one onPermissionsGranted message is sent, or screen and game both finish with no
 * message. After each dialog button press the main looper is idled, so posted work runs before the
 * checks.
 */
package com.veldatro.plugins.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerActivityTest {

    /**
     * The one message that tells the game it may go on, as sent by PermissionManager.launchGame.
     */
    private static final List<String> GAME_LAUNCHED = Arrays.asList("RGPluginManager", "onPermissionsGranted", "");

    private Activity game;
    private ActivityController<PermissionManagerActivity> controller;
    private PermissionManagerActivity screen;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
    }

    /** Starts the gate as the game does, and the screen from the intent that it sends. */
    private void startGate() {
        PermissionManagerActivity.startActivity(game);
        // Robolectric only records the started intent, so the screen is built from it and taken
        // through setup, which shows the first dialog.
        Intent intent = shadowOf(game).getNextStartedActivity();
        controller = Robolectric.buildActivity(PermissionManagerActivity.class, intent).setup();
        screen = controller.get();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // A click may post work to the main looper, which runs only when idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's permission prompt: grants the given permissions and answers the request. */
    private ShadowActivity.PermissionsRequest answer(String... granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // With no arguments nothing is granted; grants are made on the application so that the
        // screen's checks see them.
        shadowOf(game.getApplication()).grantPermissions(granted);
        // The results array is all zeros, that is PERMISSION_GRANTED, whatever was granted. The
        // denied paths still end in a denied dialog, so the screen goes by the granted state
        // rather than by this array.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        return request;
    }

    @Test
    public void educationThenGrantLaunchesGame() {
        startGate();
        assertEquals("Permissions needed", shadowOf(dialog()).getTitle());
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message, message.contains("Camera: to take your profile picture.")
                && message.contains("Microphone: to talk with your team in voice chat."));
        // The education dialog offers no way out but going on, so its negative button is hidden.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        click(DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // Sorted so the check does not depend on the order in which the screen lists the
        // permissions.
        Arrays.sort(asked);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);
        answer(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList(GAME_LAUNCHED), UnityPlayer.messages);
    }

    @Test
    public void deniedWhileAskingAllowedOffersRetryAndQuit() {
        // Marks CAMERA as one the system still lets the app explain, which leads to the Retry and
        // Quit dialog rather than the settings one.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        startGate();
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest first = answer();
        assertEquals("Permissions denied", shadowOf(dialog()).getTitle());
        assertEquals("Retry", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Quit", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        // Retry makes a fresh request; it is answered with nothing granted again, so the denied
        // dialog comes back for Quit.
        assertNotSame(first, answer());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
        // Quit closes the game as well and sends no message.
        assertTrue(game.isFinishing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void deniedForGoodSendsToAppSettingsAndLaunchesOnReturn() {
        startGate();
        click(DialogInterface.BUTTON_POSITIVE);
        answer();
        // Without the rationale flag a refusal counts as final, so the button sends the user to
        // the system settings instead of retrying.
        assertEquals("App Settings", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.veldatro.plugins"), settings.getData());
        // Pausing and resuming plays the trip to the settings screen and back; the grant made in
        // between is found on resume, which launches the game.
        controller.pause();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.resume();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList(GAME_LAUNCHED), UnityPlayer.messages);
    }

    @Test
    public void everythingGrantedLaunchesGameWithoutScreen() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionManagerActivity.startActivity(game);
        // With every required permission granted no screen is started, and the game is told at
        // once.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(Arrays.asList(GAME_LAUNCHED), UnityPlayer.messages);
    }

    @Test
    public void backKeyIsRefusedOnScreenAndDialog() {
        startGate();
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // Both the dialog's back key and the screen's onBackPressed show this toast and leave
        // things as they were.
        assertEquals("Sorry! You Cannot Go Back At This Stage", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());

        // Reset so the second check cannot pass on the toast left by the first.
        ShadowToast.reset();
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sorry! You Cannot Go Back At This Stage", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
