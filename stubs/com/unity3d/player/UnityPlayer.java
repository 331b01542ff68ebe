// Stand-in for Unity, the engine that loads the plug-ins: not Unity's code. UnitySendMessage prints
// each message as one line and keeps them, in order, for the example and the tests to read.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** Every message received, each as [gameObject, method, message]. */
    public static final List<List<String>> messages = Collections.synchronizedList(new ArrayList<List<String>>());

    /**
     * Unlike Unity, this delivers nothing to any game object; it only records the call.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity received: " + gameObject + "." + method + "(\"" + message + "\")");
        messages.add(Arrays.asList(gameObject, method, message));
    }
}
