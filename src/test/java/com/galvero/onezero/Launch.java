/*
 * Runs MainActivity through create, start and resume under Robolectric and then makes a few of its
 * script-facing calls. It asserts nothing, so it passes unless one of these steps throws.
 */
package com.galvero.onezero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Robolectric launches MainActivity as Android's launcher does, then calls it as the game's scripts do. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		System.out.println("Launched " + activity.getPackageName() + "/" + activity.getLocalClassName());
		activity.setCallbackClass("GameCallback");
		activity.GetPhoneDevice();
		activity.CheckNetWorkConnnect("");
		activity.onHideSplash();
		// Runs the tasks those calls posted to the main looper, so any work they queued also
		// executes, and can fail, inside the test.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
