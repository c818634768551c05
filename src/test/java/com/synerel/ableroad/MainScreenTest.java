/*
 * Checks job 1: the splash screen, given a second of looper time, starts MainActivity and finishes
 * itself. The main screen then has two action-bar tabs, with the search fields on the first and,
 * once the second tab is selected and the looper drained, a category list with one row per entry
 * of the categories array.
 */
package com.synerel.ableroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Job 1: the splash screen opens the main screen with its Search and Nearby pages. */
@RunWith(AbleRoadTestRunner.class)
public class MainScreenTest {

	@Test
	public void splashOpensMainScreenWithSearchAndNearbyPages() {
		SplashStartActivity splash = Robolectric.buildActivity(SplashStartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity main = controller.get();
		assertEquals(2, main.getSupportActionBar().getTabCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.et_what).getVisibility());
		assertTrue(main.findViewById(R.id.et_where).isShown());
		assertTrue(main.findViewById(R.id.btn_search).isShown());

		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		ListView categories = (ListView) main.findViewById(R.id.category_list);
		// The row count must match the string array, so a category added to the array shows up as
		// a row.
		assertEquals(main.getResources().getStringArray(R.array.categories).length, categories.getAdapter().getCount());
	}
}
