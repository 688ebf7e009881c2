/*
 * Stand-in for Unity's player, compiled with the tests and the example only (on a device Unity
 * supplies the real class). It holds just what CameraPlugin looks up: the current activity, and
 * UnitySendMessage, which prints one line a message.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String parameter) {
		System.out.println("UnitySendMessage: " + gameObject + ", " + method + ", " + parameter);
	}
}
