/*
 * Drives the stopwatch tab through its buttons and through the host's menu and back key, then
 * checks the shown time, the start/pause image, the lap slots and the static lap list. Each test
 * starts from a freshly launched StopWatch host whose first tab already holds the Calculagraph
 * activity. The helpers act on views in that activity and then run the main looper, so posted
 * updates have landed before anything is asserted. Counting advances in real time, so timing
 * checks poll with User.waitFor rather than advancing a fake clock.
 */
package com.android.StopWatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.android.StopWatch.User.idle;
import static com.android.StopWatch.User.key;
import static com.android.StopWatch.User.menu;
import static com.android.StopWatch.User.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalculagraphTest {
	private StopWatch stopWatch;
	private Calculagraph calculagraph;

	@Before
	public void launch() {
		// Calculagraph.data is reached statically and outlives any one activity, so it is emptied
		// before the launch; otherwise laps from earlier tests would be counted here.
		Calculagraph.data.clear();
		stopWatch = Robolectric.buildActivity(StopWatch.class).setup().get();
		// Setup alone creates the first tab's activity, so it can be fetched by its tab tag
		// without switching tabs.
		calculagraph = (Calculagraph) stopWatch.getLocalActivityManager().getActivity("calculagraph");
	}

	@Test
	public void startPausesAndResumesAndLeavingPauses() throws InterruptedException {
		long started = System.currentTimeMillis();
		click(R.id.btnStartPaunse);
		assertEquals(R.drawable.pause, image(R.id.btnStartPaunse));
		// The third field must reach 1 to 9, so at least one whole second has run before the
		// pause.
		waitFor(() -> text(R.id.tvTime).matches("00:00:0[1-9]:\\d\\d"));

		click(R.id.btnStartPaunse);
		assertEquals(R.drawable.start, image(R.id.btnStartPaunse));
		String paused = text(R.id.tvTime);
		long elapsed = System.currentTimeMillis() - started;
		// substring(6) drops the first two fields, so "00:00:01:23" leaves "01:23", which parses
		// to 123; times 10 gives 1230 ms, and that may not exceed the real time since the first
		// click.
		assertTrue(paused + " after " + elapsed + " ms", Long.parseLong(paused.substring(6).replace(":", "")) * 10 <= elapsed);
		// Sleeping and then idling lets any tick that was still queued be applied; an unchanged
		// text shows that the pause really stopped counting.
		Thread.sleep(100);
		idle();
		assertEquals(paused, text(R.id.tvTime));

		click(R.id.btnStartPaunse);
		// Plain string comparison works because every field is a fixed-width run of digits, so a
		// larger string means a later time.
		waitFor(() -> text(R.id.tvTime).compareTo(paused) > 0);

		// Showing the countdown tab must pause the stopwatch: the time stays put and the image
		// goes back to start.
		stopWatch.getTabHost().setCurrentTab(1);
		idle();
		String left = text(R.id.tvTime);
		Thread.sleep(100);
		idle();
		assertEquals(left, text(R.id.tvTime));
		assertEquals(R.drawable.start, image(R.id.btnStartPaunse));
	}

	@Test
	public void stopZeroesTheCountAndKeepsLaps() {
		click(R.id.btnStartPaunse);
		waitFor(() -> !text(R.id.tvTime).equals("00:00:00:00"));
		click(R.id.btnRecord);
		// Stop zeroes the display but keeps the recorded lap, both in the first slot and in the
		// list.
		click(R.id.btnStop);
		assertEquals("00:00:00:00", text(R.id.tvTime));
		assertEquals(R.drawable.start, image(R.id.btnStartPaunse));
		assertEquals("1", text(R.id.channel_01_tv));
		assertEquals(1, Calculagraph.data.size());
	}

	@Test
	public void lapsFillTheSlotsWhileRunningUpToThirty() {
		// A lap taken before starting is ignored.
		click(R.id.btnRecord);
		assertEquals(0, Calculagraph.data.size());

		click(R.id.btnStartPaunse);
		waitFor(() -> text(R.id.tvTime).compareTo("00:00:00:20") > 0);
		click(R.id.btnRecord);
		click(R.id.btnRecord);
		assertEquals("1", text(R.id.channel_01_tv));
		assertEquals("2", text(R.id.channel_02_tv));
		// The lap button shows its time with unpadded fields, the first two being zero this early.
		assertTrue(text(R.id.channel_01_btn).matches("0:0:\\d+:\\d+"));
		assertTrue(findViewById(R.id.channel_02_btn).isEnabled());
		assertEquals("", text(R.id.channel_03_tv));

		// Laps 3 to 30 fill the list to its cap; the 31st is refused with the warning toast and
		// the size stays at 30.
		for (int lap = 3; lap <= 30; lap++) {
			click(R.id.btnRecord);
		}
		assertEquals(30, Calculagraph.data.size());
		click(R.id.btnRecord);
		assertEquals(30, Calculagraph.data.size());
		assertEquals(calculagraph.getString(R.string.warning), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pagesTurnSixLapsAtATimeAndStopAtEitherEnd() {
		click(R.id.btnStartPaunse);
		for (int lap = 1; lap <= 8; lap++) {
			click(R.id.btnRecord);
		}
		// Slots show six laps per page, and recording moves to the newest page, so eight laps show
		// laps 7 and 8 on the second page.
		assertEquals("7", text(R.id.channel_01_tv));
		assertEquals("8", text(R.id.channel_02_tv));
		assertEquals("", text(R.id.channel_03_tv));

		// Paging forward from the last page and back from page 0 both leave the page unchanged.
		click(R.id.add_page_btn);
		assertEquals("7", text(R.id.channel_01_tv));
		click(R.id.dec_page_btn);
		assertEquals("1", text(R.id.channel_01_tv));
		assertEquals("6", text(R.id.channel_06_tv));
		click(R.id.dec_page_btn);
		assertEquals("1", text(R.id.channel_01_tv));
		assertEquals(0, calculagraph.currentPage);
		click(R.id.add_page_btn);
		assertEquals("7", text(R.id.channel_01_tv));
		assertEquals("", text(R.id.channel_03_tv));
	}

	@Test
	public void clearEmptiesTheLapsAndStartsAgainAtPageZero() {
		click(R.id.btnStartPaunse);
		for (int lap = 1; lap <= 7; lap++) {
			click(R.id.btnRecord);
		}
		// Clearing empties the list and blanks and disables the slots; the next lap is number 1
		// again, on page 0.
		click(R.id.cleanRecord);
		assertEquals(0, Calculagraph.data.size());
		assertEquals("", text(R.id.channel_01_tv));
		assertEquals("", text(R.id.channel_01_btn));
		assertFalse(findViewById(R.id.channel_01_btn).isEnabled());
		click(R.id.btnRecord);
		assertEquals("1", text(R.id.channel_01_tv));
		assertEquals(0, calculagraph.currentPage);
	}

	@Test
	public void unitChosenFromTheMenuIsStoredAndCountsFromZero() {
		click(R.id.btnStartPaunse);
		waitFor(() -> text(R.id.tvTime).compareTo("00:00:00:50") > 0);
		// After menu item 102 the count stops and shows three fields, and 1000 is stored under
		// time_unit.
		menu(stopWatch, 102);
		assertEquals("00:00:00", text(R.id.tvTime));
		assertEquals(R.drawable.start, image(R.id.btnStartPaunse));
		assertEquals(1000, calculagraph.getSharedPreferences("mytimer_unit", Activity.MODE_PRIVATE).getLong("time_unit", 0));

		click(R.id.btnStartPaunse);
		waitFor(() -> !text(R.id.tvTime).equals("00:00:00"));
		// With 1000 stored, the first change shows one whole second, and the lap reads "0:0:1:0".
		assertEquals("00:00:01", text(R.id.tvTime));
		click(R.id.btnRecord);
		assertEquals("0:0:1:0", text(R.id.channel_01_btn));

		// Relaunching reads the stored unit back, so the new activity starts with three fields;
		// item 103 returns to four fields and stores 10.
		launch();
		assertEquals("00:00:00", text(R.id.tvTime));
		menu(stopWatch, 103);
		assertEquals("00:00:00:00", text(R.id.tvTime));
		assertEquals(10, calculagraph.getSharedPreferences("mytimer_unit", Activity.MODE_PRIVATE).getLong("time_unit", 0));
	}

	@Test
	public void aboutShowsTheVersionAndExitClearsAndFinishes() {
		// Menu.FIRST + 1 shows the version in a dialog, while Menu.FIRST + 2 clears the laps and
		// finishes.
		menu(stopWatch, Menu.FIRST + 1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(calculagraph.getString(R.string.version), shadowOf(about).getMessage().toString());
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		click(R.id.btnStartPaunse);
		click(R.id.btnRecord);
		menu(stopWatch, Menu.FIRST + 2);
		assertEquals(0, Calculagraph.data.size());
		assertTrue(calculagraph.isFinishing());
	}

	@Test
	public void backKeyAsksFirstAndSureClearsAndFinishes() {
		// Back only asks for confirmation: the negative button closes the dialog and keeps the
		// activity, while the positive one clears the laps and finishes.
		key(stopWatch, KeyEvent.KEYCODE_BACK);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertFalse(calculagraph.isFinishing());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(confirm.isShowing());
		assertFalse(calculagraph.isFinishing());

		click(R.id.btnStartPaunse);
		click(R.id.btnRecord);
		key(stopWatch, KeyEvent.KEYCODE_BACK);
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, Calculagraph.data.size());
		assertTrue(calculagraph.isFinishing());
	}

	/**
	 * Idling after the click lets handlers posted by the click run before the caller asserts.
	 */
	private void click(int id) {
		findViewById(id).performClick();
		idle();
	}

	private View findViewById(int id) {
		return calculagraph.findViewById(id);
	}

	private int image(int id) {
		// The Robolectric shadow records which resource the drawable came from, which is compared
		// with R.drawable ids.
		return shadowOf(((ImageButton) findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) findViewById(id)).getText().toString();
	}
}
