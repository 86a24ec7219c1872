/*
 * Checks the StopWatch host itself: launching builds two labelled tabs with icons, creates only
 * the first tab's activity until the second tab is shown, and keeps the screen on. A locale change
 * is handled in place, setting the tab labels and window title again without recreating the
 * activity. The helpers read a tab's title text and the resource its icon drawable was created
 * from.
 */
package com.android.StopWatch;

import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.android.StopWatch.User.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopWatchTest {
	private static String label(StopWatch stopWatch, int tab) {
		TabWidget tabs = stopWatch.getTabHost().getTabWidget();
		return ((TextView) tabs.getChildTabViewAt(tab).findViewById(android.R.id.title)).getText().toString();
	}

	private static int icon(StopWatch stopWatch, int tab) {
		ImageView icon = stopWatch.getTabHost().getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.icon);
		// The icon must be visible as well as set, or the resource check alone could pass for a
		// hidden icon.
		assertEquals(View.VISIBLE, icon.getVisibility());
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launchShowsBothTabsEachItsOwnActivity() {
		StopWatch stopWatch = Robolectric.buildActivity(StopWatch.class).setup().get();

		assertEquals(2, stopWatch.getTabHost().getTabWidget().getTabCount());
		assertEquals("Stopwatch", label(stopWatch, 0));
		assertEquals("Countdown", label(stopWatch, 1));
		assertEquals(R.drawable.stop_tab_cal, icon(stopWatch, 0));
		assertEquals(R.drawable.stop_tab_count, icon(stopWatch, 1));
		assertTrue(stopWatch.getLocalActivityManager().getActivity("calculagraph") instanceof Calculagraph);
		// The countdown activity does not exist until its tab is chosen.
		assertNull(stopWatch.getLocalActivityManager().getActivity("countDown"));
		// Masking with the flag tests keep-screen-on alone among the window's flags.
		assertTrue((stopWatch.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		stopWatch.getTabHost().setCurrentTab(1);
		idle();
		assertNotNull(stopWatch.getLocalActivityManager().getActivity("countDown"));
		assertTrue(stopWatch.getLocalActivityManager().getCurrentActivity() instanceof CounDown);
	}

	@Test
	public void localeChangeSetsTabLabelsAgainWithoutRestart() {
		ActivityController<StopWatch> controller = Robolectric.buildActivity(StopWatch.class).setup();
		StopWatch stopWatch = controller.get();
		TabWidget tabs = stopWatch.getTabHost().getTabWidget();
		((TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title)).setText("old");
		((TextView) tabs.getChildTabViewAt(1).findViewById(android.R.id.title)).setText("old");
		stopWatch.setTitle("old");

		Configuration config = new Configuration(stopWatch.getResources().getConfiguration());
		config.setLocale(Locale.FRANCE);
		controller.configurationChange(config);

		// The same instance shows the change was handled without recreating the activity, and the
		// expected texts show "old" was replaced.
		assertSame(stopWatch, controller.get());
		assertEquals("Stopwatch", label(stopWatch, 0));
		assertEquals("Countdown", label(stopWatch, 1));
		assertEquals("StopWatch", stopWatch.getTitle().toString());
	}
}
