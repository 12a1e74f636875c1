// Stand-in for the Unity engine's view: a plain FrameLayout. UnitySendMessage prints each message
// as one line and keeps it in messages, where a test can read it.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;
	public static final List<String[]> messages = new ArrayList<String[]>();

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	/**
	 * Unity delivers this to a method on the named object; this stub only prints and records it.
	 */
	public static void UnitySendMessage(String object, String method, String text) {
		System.out.println("UnitySendMessage " + object + "." + method + "(\"" + text + "\")");
		messages.add(new String[] { object, method, text });
	}
}
