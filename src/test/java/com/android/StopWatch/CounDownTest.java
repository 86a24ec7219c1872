/*
 * Drives the countdown tab: setting a time through the dialog's number pickers, then starting,
 * pausing, expiry, leaving the activity, and the menu and back-key dialogs. Each launch builds a
 * fresh host, shows the second tab and idles, because CounDown is only created once its tab is
 * shown. The set time is checked both on screen and in the "mytimerdown_unit" preferences. The
 * controller is kept so tests can pause, resume, stop and destroy the host. Counting runs in real
 * time, so the tests poll with User.waitFor.
 */
package com.android.StopWatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.android.StopWatch.User.idle;
import static com.android.StopWatch.User.key;
import static com.android.StopWatch.User.menu;
import static com.android.StopWatch.User.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CounDownTest {
	private ActivityController<StopWatch> controller;
	private StopWatch stopWatch;
	private CounDown counDown;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(StopWatch.class).setup();
		stopWatch = controller.get();
		// The tab switch and idle must come before the lookup, or getActivity would find no
		// countdown activity.
		stopWatch.getTabHost().setCurrentTab(1);
		idle();
		counDown = (CounDown) stopWatch.getLocalActivityManager().getActivity("countDown");
	}

	@Test
	public void setTimeStoresItAndOnlyANonZeroTimeEnablesStart() {
		assertEquals("00:00:00", time());
		assertFalse(start().isEnabled());
		// The stop button opens the set-time dialog; cancelling it here changes nothing.
		click(R.id.btnStop);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(counDown.getString(R.string.set_time), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		NumberPicker second = dialog.findViewById(R.id.second);
		assertEquals(59, second.getMaxValue());
		assertEquals("00", input(second).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		// The display reads minutes, seconds and hundredths, so 1 minute 30 shows as "01:30:00".
		setTime("1", "30", DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, stored().getLong("minute", -1));
		assertEquals(30, stored().getLong("second", -1));
		assertEquals("01:30:00", time());
		assertTrue(start().isEnabled());
		assertEquals(R.drawable.start, image());

		// Cancelling after typing a new minute leaves both the stored and the shown time as they
		// were.
		setTime("5", null, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("01:30:00", time());
		assertEquals(1, stored().getLong("minute", -1));
		assertTrue(start().isEnabled());

		// Confirming without typing anything yields zero, which disables start and shows the
		// false_start image.
		setTime(null, null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("00:00:00", time());
		assertFalse(start().isEnabled());
		assertEquals(R.drawable.false_start, image());
	}

	@Test
	public void startCountsDownAndPauseKeepsTheRest() throws InterruptedException {
		setTime("0", "5", DialogInterface.BUTTON_POSITIVE);
		long started = System.currentTimeMillis();
		click(R.id.btnStartPaunse);
		assertEquals(R.drawable.pause, image());
		// Starting from 5 s and waiting below "00:04:00" ensures at least a full second has ticked
		// off.
		waitFor(() -> time().compareTo("00:04:00") < 0);
		assertTrue(time().matches("00:0[0-3]:\\d\\d"));

		click(R.id.btnStartPaunse);
		assertEquals(R.drawable.start, image());
		String paused = time();
		long elapsed = System.currentTimeMillis() - started;
		// The joined digits read as hundredths: "00:03:45" gives 345, times 10 is 3450 ms left, so
		// 1550 ms counted, which may not exceed the real elapsed time.
		assertTrue(paused + " after " + elapsed + " ms", 5000 - Long.parseLong(paused.replace(":", "")) * 10 <= elapsed);
		Thread.sleep(100);
		idle();
		assertEquals(paused, time());

		click(R.id.btnStartPaunse);
		waitFor(() -> !time().equals(paused));
		assertTrue(time().compareTo(paused) < 0);
	}

	@Test
	public void expiryStopsShowsZeroClearsTheTimeAndVibrates() {
		setTime("0", "1", DialogInterface.BUTTON_POSITIVE);
		click(R.id.btnStartPaunse);
		// Expiry is noticed through start becoming disabled; by then the display is zero, the
		// stored second is 0 and the vibrator ran for 2000 ms.
		waitFor(() -> !start().isEnabled());
		assertEquals("00:00:00", time());
		assertEquals(R.drawable.false_start, image());
		assertEquals(0, stored().getLong("second", -1));
		assertEquals(2000, shadowOf(counDown.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void aboutExitAndTheBackKeysConfirmDialog() {
		menu(stopWatch, Menu.FIRST + 1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		// The about dialog is left open, and the back key still brings up its own confirmation
		// above it.
		assertEquals(counDown.getString(R.string.version), shadowOf(about).getMessage().toString());

		key(stopWatch, KeyEvent.KEYCODE_BACK);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertFalse(counDown.isFinishing());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(confirm.isShowing());
		assertFalse(counDown.isFinishing());

		key(stopWatch, KeyEvent.KEYCODE_BACK);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(counDown.isFinishing());

		// The previous host is finishing, so a fresh one is launched before trying the exit item.
		launch();
		menu(stopWatch, Menu.FIRST + 2);
		assertTrue(counDown.isFinishing());
	}

	@Test
	public void leavingPausesAndClosesTheDialogAndDestroyClearsTheTime() throws InterruptedException {
		setTime("0", "30", DialogInterface.BUTTON_POSITIVE);
		click(R.id.btnStartPaunse);
		// Waiting below "00:29:80" makes sure the countdown has ticked before the host is paused.
		waitFor(() -> time().compareTo("00:29:80") < 0);
		controller.pause();
		idle();
		assertEquals(R.drawable.start, image());
		String left = time();
		Thread.sleep(100);
		idle();
		assertEquals(left, time());

		controller.resume();
		click(R.id.btnStop);
		AlertDialog setTime = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(setTime.isShowing());
		// Pausing the host also dismisses an open set-time dialog.
		controller.pause();
		idle();
		assertFalse(setTime.isShowing());

		// Destroying the host resets the stored second to 0.
		controller.stop().destroy();
		assertEquals(0, stored().getLong("second", -1));
	}

	@Test
	public void tabChangeStopsTheCountdownSoItStartsAgainFromTheFullTime() {
		setTime("1", "30", DialogInterface.BUTTON_POSITIVE);
		click(R.id.btnStartPaunse);
		waitFor(() -> time().compareTo("01:28:00") < 0);

		// Leaving the tab stops the countdown outright, so starting again counts down from the
		// full 1:30 and the first change is still above "01:28:00".
		stopWatch.getTabHost().setCurrentTab(0);
		idle();
		stopWatch.getTabHost().setCurrentTab(1);
		idle();
		String shown = time();
		click(R.id.btnStartPaunse);
		waitFor(() -> !time().equals(shown));
		assertTrue(time().compareTo("01:28:00") > 0);
	}

	/** Opens the set-time dialog with the stop button, types into the pickers as a user does, and answers it. */
	private void setTime(String minute, String second, int button) {
		click(R.id.btnStop);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		type(dialog.findViewById(R.id.minute), minute);
		type(dialog.findViewById(R.id.second), second);
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * A null value leaves that picker untouched; taking focus and then dropping it makes the
	 * picker commit the typed text, as when a user leaves the field.
	 */
	private static void type(NumberPicker picker, String value) {
		if (value != null) {
			EditText input = input(picker);
			input.requestFocus();
			input.setText(value);
			input.clearFocus();
		}
	}

	/**
	 * The picker's text field is found among its children by type, and the test fails if there is
	 * none.
	 */
	private static EditText input(NumberPicker picker) {
		for (int i = 0; i < picker.getChildCount(); i++) {
			if (picker.getChildAt(i) instanceof EditText) {
				return (EditText) picker.getChildAt(i);
			}
		}
		throw new AssertionError("no input in " + picker);
	}

	private SharedPreferences stored() {
		return counDown.getSharedPreferences("mytimerdown_unit", Activity.MODE_PRIVATE);
	}

	private void click(int id) {
		counDown.findViewById(id).performClick();
		idle();
	}

	private String time() {
		return ((TextView) counDown.findViewById(R.id.tvTime)).getText().toString();
	}

	private ImageButton start() {
		return counDown.findViewById(R.id.btnStartPaunse);
	}

	private int image() {
		return shadowOf(start().getDrawable()).getCreatedFromResId();
	}
}
