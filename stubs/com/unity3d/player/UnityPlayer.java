// Stand-in for Unity's UnityPlayer, which the game supplies: Unity is not rebuilt here. It keeps
// the current activity and each message sent to the game, and prints the message.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;
    /** Each call as {gameObject, method, message}, in order. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
