/*
 * Stand-in for the Unity engine's player class (the engine is not rebuilt here): it holds the
 * game's activity and takes the messages that the plug-ins send to the game's objects. Each
 * message is printed and kept for the host (UnityHostExample) to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        System.out.println(line);
        synchronized (messages) {
            messages.add(line);
        }
    }
}
