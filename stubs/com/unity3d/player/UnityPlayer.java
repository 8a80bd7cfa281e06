/*
 * Stand-in for the Unity player (an engine, not rebuilt): a message to the scene goes to the log.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String argument) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + " " + method + " '" + argument + "'");
    }
}
