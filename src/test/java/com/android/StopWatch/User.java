/*
 * Acts on the host as a user would, then runs the main looper so queued work is done before the
 * test checks anything. menu first presses the menu key, so the options menu has been created,
 * then performs an item by its id. waitFor repeats a condition, idling between checks, until it
 * holds or the cap runs out.
 */
package com.android.StopWatch;

import android.os.Looper;
import android.view.KeyEvent;

import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does to the app in the tests: keys and menu items through StopWatch, and waiting for the timers. */
final class User {
	static void key(StopWatch stopWatch, int keyCode) {
		// Sending down and then up makes one full press, whichever of the two events the activity
		// reacts to.
		stopWatch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		stopWatch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	static void menu(StopWatch stopWatch, int itemId) {
		key(stopWatch, KeyEvent.KEYCODE_MENU);
		((ShadowActivity) Shadow.extract(stopWatch)).getOptionsMenu().performIdentifierAction(itemId, 0);
		idle();
	}

	/** Polls in real time, as the Timer threads run in real time, with a generous cap. */
	static void waitFor(BooleanSupplier condition) {
		// Twenty seconds is the cap; past it the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Idling each round applies UI updates posted by the timer threads, so the next check
			// sees them.
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
