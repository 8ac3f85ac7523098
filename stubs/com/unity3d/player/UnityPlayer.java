package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player: a message for the game's scripts is logged under the tag
 * "UnityPlayer" as "gameObject.method(message)", for a run or a test to read.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
