/*
 * Hands the three strings unchanged to UnityPlayer.UnitySendMessage; in these tests
 * UnityPlayer.messages keeps each call as an [object, method, message] list.
 */
package com.veldatro.plugins.utilities;

import com.unity3d.player.UnityPlayer;

/**
 * The plug-ins' one way back to the game: a message to a method of a Unity game object.
 */
public class UnityController {

    public static void sendMessageToUnity(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
