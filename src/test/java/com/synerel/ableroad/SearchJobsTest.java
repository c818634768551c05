/*
 * Drives the main screen's search and nearby pages under Robolectric against stub servers, and
 * feeds simulated GPS and network fixes to the application. Each test builds MainActivity, finds a
 * pager page by its fragment tag, then fills fields or taps a category. It then calls waitFor,
 * which sleeps and drains the main looper until the result count appears, because results arrive
 * off the main thread. The static fix in AbleRoadApplication and the stub servers are shared
 * across tests, so setUp resets both. The pager, row and items helpers flatten views into short
 * strings, so one assertion can compare a whole screen state.
 */
package com.synerel.ableroad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubs.server.StubServers;

/** Jobs 2 (search), 3 (nearby) and 15 (location) through the main screen's own pages. */
@RunWith(AbleRoadTestRunner.class)
public class SearchJobsTest {
	/**
	 * Default shared preferences of the Robolectric application; tests write settings_address here
	 * and read lastLocations to see what a search stored.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Tests change both the stub servers and the static fix, so each test starts from reset
		// servers and a 0,0 fix, which these tests treat as no fix.
		StubServers.reset();
		fix(0, 0);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void job2SearchListsPagesOfResultsAndKeepsRecentTerms() throws Exception {
		// setup() takes the activity through create, start and resume, so its pager pages can be
		// built.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View p = page(main, 0);
		search(p, "restaurants", "San Francisco");
		// 25 results at 20 per page make a first page of 1 to 20; the text appears only once the
		// stub has answered, hence the polling.
		waitFor(() -> text(p, R.id.txt_resultCount).equals("Showing 1 to 20 of 25 suggestions"));
		ListView list = (ListView) p.findViewById(R.id.lst_search_results);
		assertEquals(20, list.getAdapter().getCount());
		// A null convertView makes the adapter inflate a fresh row, so the drawable checks below
		// read what was bound for position 0.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("1 Hayes Valley Kitchen 284m 672 2", row(list, 0));
		assertEquals("10 Golden Gate Noodle House 2319m 312 2", row(list, 9));
		assertEquals(R.drawable.stars45, shadowOf(row.findViewById(R.id.img_search_results_yelp_stars).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.ar_star45, shadowOf(row.findViewById(R.id.img_search_results_ar_rating_stars).getBackground()).getCreatedFromResId());
		// Two bulbs for two pages, the first lit, and only the next button shown, because this is
		// the first page.
		assertEquals("*o>", pager(p));

		p.findViewById(R.id.btn_next).performClick();
		waitFor(() -> text(p, R.id.txt_resultCount).equals("Showing 21 to 25 of 25 suggestions"));
		// substring(0, 26) keeps only the number and name, so this check does not pin the second
		// page's distance or counts.
		assertEquals("21 Inner Sunset Korean BBQ", row(list, 0).substring(0, 26));
		assertEquals("Search restaurants", main.getSupportActionBar().getSubtitle());
		assertEquals("<o*", pager(p));
		p.findViewById(R.id.btn_previous).performClick();
		waitFor(() -> text(p, R.id.txt_resultCount).equals("Showing 1 to 20 of 25 suggestions"));

		// Back returns from the results, and idling lets posted work finish before the recent
		// lists are read.
		main.onBackPressed();
		shadowOf(getMainLooper()).idle();
		ListView recent = (ListView) p.findViewById(R.id.lv_last_searches);
		// While the where field has focus, the recent list shows stored places, with Current
		// location first; the what field shows stored terms.
		p.findViewById(R.id.et_where).requestFocus();
		assertEquals("Current location, San Francisco", items(recent.getAdapter()));
		p.findViewById(R.id.et_what).requestFocus();
		assertEquals("restaurants", items(recent.getAdapter()));

		// with the AbleRoad service down, Yelp's page still shows, without AbleRoad reviews
		StubServers.down(true);
		search(p, "restaurants", "San Francisco");
		// The last figure, the AbleRoad review count, is now 0 where it was 2 above.
		waitFor(() -> row(list, 0).equals("1 Hayes Valley Kitchen 284m 672 0"));
	}

	@Test
	public void job2EmptyTermPutsTheErrorOnTheFieldAndSendsNothing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View p = page(main, 0);
		// An empty term is refused before any request: no progress bar, the button stays usable,
		// and lastLocations stays empty.
		search(p, "", "San Francisco");
		assertEquals(main.getString(R.string.what_are_you_looking_for_), ((EditText) p.findViewById(R.id.et_what)).getError().toString());
		assertEquals(View.GONE, p.findViewById(R.id.pb_search).getVisibility());
		assertTrue(p.findViewById(R.id.btn_search).isEnabled());
		assertEquals("", prefs.getString("lastLocations", ""));
	}

	@Test
	public void job2WithoutPlaceUsesTheFixElseTheSettingsAddressElseAsks() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View p = page(main, 0);
		fix(37.7749, -122.4194);
		// "b" matches exactly 20 places around the fix: one full page
		search(p, "b", "");
		waitFor(() -> text(p, R.id.txt_resultCount).equals("Showing 1 to 20 of 20 suggestions"));
		assertEquals("*", pager(p));

		main.onBackPressed();
		// Back at 0,0, which counts as no fix, the Boston address from settings supplies the
		// place, and the stub returns two results for it.
		fix(0, 0);
		prefs.edit().putString("settings_address", "Boston").commit();
		search(p, "restaurants", "");
		waitFor(() -> text(p, R.id.txt_resultCount).equals("Showing 1 to 2 of 2 suggestions"));

		main.onBackPressed();
		// With neither fix nor address, the search stops at an alert titled location_not_available
		// and leaves the button enabled.
		prefs.edit().remove("settings_address").commit();
		search(p, "restaurants", "");
		assertEquals(main.getString(R.string.location_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(p.findViewById(R.id.btn_search).isEnabled());
	}

	@Test
	public void job3NearbyCategoryListsPagesOfResultsAroundTheFix() throws Exception {
		// The fix is set before the activity is built, so the nearby page has it when a category
		// is tapped.
		fix(37.7749, -122.4194);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		// Selecting the second tab makes the pager create page 1, which page() then finds.
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		View p = page(main, 1);
		tapCategory(p, 0);
		waitFor(() -> text(p, R.id.txt_resultCount).equals("Showing 1 to 20 of 25 suggestions"));
		ListView list = (ListView) p.findViewById(R.id.lst_search_results);
		assertEquals("Nearby Restaurants", main.getSupportActionBar().getSubtitle());
		assertEquals("1 Hayes Valley Kitchen 454m 672 2", row(list, 0));
		assertEquals("*o>", pager(p));

		p.findViewById(R.id.btn_next).performClick();
		waitFor(() -> text(p, R.id.txt_resultCount).equals("Showing 21 to 25 of 25 suggestions"));
		assertEquals("<o*", pager(p));
		p.findViewById(R.id.btn_previous).performClick();
		waitFor(() -> text(p, R.id.txt_resultCount).equals("Showing 1 to 20 of 25 suggestions"));
		assertEquals("*o>", pager(p));
		assertEquals("Nearby Restaurants", main.getSupportActionBar().getSubtitle());

		// the screen closes while the next page loads: the page that comes finds no view
		p.findViewById(R.id.btn_next).performClick();
		// Destroyed while the next page is pending; the loop drains the looper for about one
		// second, 20 × 50 ms, and the test fails only if the late response throws.
		screen.pause().stop().destroy();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
	}

	@Test
	public void job3NearbyWithoutFixUsesTheSettingsAddressElseAsks() throws Exception {
		prefs.edit().putString("settings_address", "Boston").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		View p = page(main, 1);
		tapCategory(p, 0);
		waitFor(() -> text(p, R.id.txt_resultCount).equals("Showing 1 to 2 of 2 suggestions"));

		main.onBackPressed();
		prefs.edit().remove("settings_address").commit();
		// tapCategory returns the row it clicked, so that row's progress bar can be checked after
		// the location alert.
		View row = tapCategory(p, 0);
		assertEquals(main.getString(R.string.location_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.prgbr_nearby_result).getVisibility());
	}

	@Test
	public void job15FreshFixesFromGpsAndNetworkReachTheAppAndStaleOnesDoNot() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's device has no location hardware: give it GPS and network and start the app on it
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
		app.onCreate();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A GPS fix 61000 ms old is not taken: the latitude stays at the 0 from setUp.
		shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, 61000));
		shadowOf(getMainLooper()).idle();
		assertEquals(0, AbleRoadApplication.getLatitude(), 0);

		// A fresh network fix is taken whole, at the Boston coordinates that location() sets.
		shadowOf(manager).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 0));
		shadowOf(getMainLooper()).idle();
		assertEquals(42.3601, AbleRoadApplication.getLatitude(), 1e-9);
		assertEquals(-71.0589, AbleRoadApplication.getLongitude(), 1e-9);
		// Only the latitude differs, so reading 37.7749 shows the newer GPS fix replaced the
		// network one.
		Location gps = location(LocationManager.GPS_PROVIDER, 0);
		gps.setLatitude(37.7749);
		shadowOf(manager).simulateLocation(gps);
		shadowOf(getMainLooper()).idle();
		assertEquals(37.7749, AbleRoadApplication.getLatitude(), 1e-9);
	}

	/**
	 * Builds a fix at 42.3601, -71.0589 dated age milliseconds before now, so an age of 0 is
	 * fresh.
	 */
	private static Location location(String provider, long age) {
		Location l = new Location(provider);
		l.setLatitude(42.3601);
		l.setLongitude(-71.0589);
		l.setTime(System.currentTimeMillis() - age);
		return l;
	}

	/**
	 * Writes the application's static coordinates directly, bypassing the providers.
	 */
	private static void fix(double lat, double lng) {
		AbleRoadApplication.mLatitude = lat;
		AbleRoadApplication.mLongitude = lng;
	}

	/**
	 * Idles so pending fragment transactions commit, then looks the page up by the
	 * android:switcher:<pager id>:<position> tag that FragmentPagerAdapter gives its fragments.
	 */
	private static View page(MainActivity main, int i) {
		shadowOf(getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
	}

	/**
	 * Presses search without waiting; callers poll for the outcome.
	 */
	private static void search(View p, String what, String where) {
		((TextView) p.findViewById(R.id.et_what)).setText(what);
		((TextView) p.findViewById(R.id.et_where)).setText(where);
		p.findViewById(R.id.btn_search).performClick();
	}

	private static View tapCategory(View p, int i) {
		ListView categories = (ListView) p.findViewById(R.id.category_list);
		View row = categories.getAdapter().getView(i, null, categories);
		// Clicks as the ListView would, with i as both position and id.
		categories.performItemClick(row, i, i);
		return row;
	}

	/** The page bulbs (* lit, o unlit, hidden ones left out) between < and > when those buttons show. */
	private static String pager(View p) {
		String s = p.findViewById(R.id.btn_previousHolder).getVisibility() == View.VISIBLE ? "<" : "";
		// The bulbs are found by resource name, img_bulb_1 to img_bulb_7, and hidden ones add
		// nothing, so "*o>" means two pages with the first shown.
		for (int i = 1; i <= 7; i++) {
			ImageView bulb = (ImageView) p.findViewById(p.getResources().getIdentifier("img_bulb_" + i, "id", p.getContext().getPackageName()));
			if (bulb.getVisibility() == View.VISIBLE)
				s += shadowOf(bulb.getDrawable()).getCreatedFromResId() == R.drawable.bulb_lit ? "*" : "o";
		}
		return s + (p.findViewById(R.id.btn_nextHolder).getVisibility() == View.VISIBLE ? ">" : "");
	}

	/**
	 * Joins the items' toString with ", "; an empty adapter gives an empty string.
	 */
	private static String items(Adapter adapter) {
		String s = "";
		for (int i = 0; i < adapter.getCount(); i++)
			s += (i > 0 ? ", " : "") + adapter.getItem(i);
		return s;
	}

	/** A result row as shown: number, name, distance, Yelp and AbleRoad review counts. */
	private static String row(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		return text(row, R.id.txt_result_num) + " " + text(row, R.id.text1) + " " + text(row, R.id.txt_distance) + " "
				+ text(row, R.id.txt_yelp_rev_num) + " " + text(row, R.id.txt_ableroad_rev_num);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Polls at most 200 times, 50 ms apart (about 10 seconds), idling the main looper each time so
	 * posted results get delivered; the final assert fails the test if the condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
