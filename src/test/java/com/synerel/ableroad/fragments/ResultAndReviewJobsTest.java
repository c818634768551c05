/*
 * Drives MainActivity under Robolectric against the stub Yelp and review services. The tests run a
 * "restaurants" search in San Francisco, open a result page and a single review, give thumbs-ups,
 * share a review and open both map screens. searchRestaurants must run first, because it creates
 * main, and every view lookup goes through view(), which only searches the Search tab's fragment
 * (pager page 0). The list helpers read EntryItem rows by their type. As these tests use them,
 * type 0 is the Yelp row, 1 an area row, 2 a review, 3 a review's top row with its thumbs-up and 4
 * its pictures row. Loading happens off the main thread, so the helpers either idle the main
 * looper or poll with waitFor.
 */
package com.synerel.ableroad.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.geo.maps.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.synerel.ableroad.ARMapActivity;
import com.synerel.ableroad.AbleRoadApplication;
import com.synerel.ableroad.AbleRoadTestRunner;
import com.synerel.ableroad.AmazonMapActivity;
import com.synerel.ableroad.LoginActivity;
import com.synerel.ableroad.MainActivity;
import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.EntryItem;
import com.synerel.ableroad.classes.Rating;
import com.synerel.ableroad.classes.ResultItem;
import com.synerel.ableroad.classes.User;
import com.synerel.ableroad.mapClasses.AmazonMapOverlay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServers;

/** Jobs 4 to 7 through the Search page: one result, one review and its thumbs-up, sharing it, the map of a result page. */
@RunWith(AbleRoadTestRunner.class)
public class ResultAndReviewJobsTest {
	/**
	 * Business ids in the stub Yelp data.
	 */
	private static final String GOLDEN_GATE = "golden-gate-noodle-house-san-francisco", HAYES = "hayes-valley-kitchen-san-francisco";
	/**
	 * The field order setARUser expects after the split: token, first name, last name, uid, "1",
	 * user name.
	 */
	private static final String BOB = "b4d0c28a52c7d359f6d7a7e7b9defe30:Bob:Stone:1002:1:bob-s";
	private MainActivity main;

	@Before
	public void freshService() {
		StubServers.reset();
	}

	@Test
	public void job4OneResultShowsYelpRowAreasSwitchedOnAndReviews() throws Exception {
		// Letting the Nearby page load in the meantime checks that its loading does not disturb
		// the Search tab.
		searchRestaurants();
		loadNearbyMuseums();
		// With the sight area switched off in settings, only the three remaining area rows are
		// listed.
		AbleRoadApplication.getSettingsHelper().saveSight(main, false);
		openResult(GOLDEN_GATE);
		ListView list = view(R.id.lv_search_result_reviews_list);
		assertEquals("Mobility=4.5 Hearing=1.5 Cognitive=4.0 ", areas(list));
		assertEquals(2, count(list, 2));
		// The Yelp row shows Yelp's own review count for the place, not the number of AbleRoad
		// reviews.
		assertEquals("312", ((TextView) row(list, find(list, 0, null)).findViewById(R.id.txt_single_red_reviews_count)).getText().toString());

		// Tapping an area row opens its slider, which lists every category of that area. Unrated
		// categories show 0.0.
		tap(list, find(list, 1, "Mobility"));
		assertEquals("Entrance=4.5 Ramp=0.0 Door=4.0 Lift=0.0 Restroom=4.0 Parking=0.0 ", inner(R.id.fourth_slider_holder));
		ListView items = (ListView) ((View) view(R.id.fourth_slider_holder)).findViewById(R.id.category_inner_list);
		assertEquals("4.5stars", row(items, 0).findViewById(R.id.ar_disability_stars).getContentDescription());

		// Back closes the slider. Tapping the Yelp row then loads the place's mobile Yelp URL in
		// the web view.
		main.onBackPressed();
		tap(list, find(list, 0, null));
		WebView web = view(R.id.wv_yelp_result);
		assertEquals("http://app.example/biz/" + GOLDEN_GATE, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void job5OneReviewShowsItsRatingsAndPicturesAndCountsALike() throws Exception {
		// four other phones like alice's museum review, so she has 3 + 5 + 7 + 4 = 19 likes, one short of the next badge
		for (int i = 0; i < 4; i++)
			get("https://reviews-host.example/Friendly/lrev?revID=1001&rID=65af52b80b38678d81025aa6&anon=phone" + i);
		// The likes above were given before the app starts, so the counts it shows come from the
		// service.
		searchRestaurants();
		AbleRoadApplication.getSettingsHelper().saveSight(main, false);
		openResult(GOLDEN_GATE);
		ListView review = openReview("4b16348e1d6c185fd6e17f02");
		assertEquals("Mobility=4.5 Hearing=2.0 Cognitive=5.0 ", areas(review));
		// The pictures load in the background. The test waits until the first two image views are
		// enabled and the third still has tag "0", which means this review has two pictures.
		final View pictures = row(review, find(review, 4, null));
		waitFor(() -> pictures.findViewById(R.id.iv_rev_pic_1).isEnabled() && pictures.findViewById(R.id.iv_rev_pic_2).isEnabled()
				&& "0".equals(pictures.findViewById(R.id.iv_rev_pic_3).getTag()));

		tap(review, find(review, 1, "Hearing"));
		assertEquals("Noise level=2.0 Hearing loop=0.0 Visual alerts=0.0 Captions=0.0 Sign language=0.0 ", inner(R.id.fifth_slider_holder));
		main.onBackPressed();

		// A like only counts for a logged-in user, and Bob is not the author.
		User.setARUser(main, BOB.split(":"));
		View top = row(review, find(review, 3, null));
		// The fields are this review's likes, the reviewer's total likes and the rank badge. The
		// 20th like moves the badge from vet to mvp.
		assertEquals("3 19 " + R.drawable.vet_30_3, counts(top));
		top.findViewById(R.id.lin_thumbs_up).performClick();
		assertEquals("4 20 " + R.drawable.mvp_30_3, counts(top));
		// Reads the stored review straight from the service, to prove the new count was sent there
		// and not only shown.
		JSONArray stored = new JSONObject(get("https://reviews-host.example/Friendly/rest?xml=<newexternalID>" + GOLDEN_GATE + "</newexternalID>")).getJSONArray("businesses");
		assertEquals(4, stored.getJSONObject(0).getInt("nl"));
	}

	@Test
	public void thumbsUpNeedsALoginAndRefusesOwnAndRepeatedLikes() throws Exception {
		searchRestaurants();
		openResult(HAYES);
		ListView list = view(R.id.lv_search_result_reviews_list);
		View alices = row(list, findReview(list, "ca1b591d4448d81fdd16343f")), danas = row(list, findReview(list, "9ddbee25a67a765e67144ffd"));
		// With nobody logged in, a thumbs-up opens the login screen instead.
		alices.findViewById(R.id.lin_thumbs_up).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		User.setARUser(main, "fcc81f27f56bc41903d38257a5fe9ff9:Alice:Walker:1001:1:alice_w".split(":"));
		alices.findViewById(R.id.lin_thumbs_up).performClick();
		assertEquals("You Cannot \"thumbs up\" your own review", ShadowToast.getTextOfLatestToast());
		// A refused own-review like leaves both counts as they were.
		assertEquals("5 15 " + R.drawable.vet_30_3, counts(alices));

		danas.findViewById(R.id.lin_thumbs_up).performClick();
		assertEquals("3 3 " + R.drawable.rook_30_3, counts(danas));
		// The second like on the same review is refused by the phone's own record of likes, before
		// any request is sent.
		danas.findViewById(R.id.lin_thumbs_up).performClick();
		assertEquals("You already gave this review a \"thumbs up\"", ShadowToast.getTextOfLatestToast());
		// the phone forgot its likes, the service did not: its refusal is shown and nothing is counted
		main.getSharedPreferences("liked_prefs", 0).edit().clear().commit();
		danas.findViewById(R.id.lin_thumbs_up).performClick();
		assertEquals("Error - 1003", ShadowToast.getTextOfLatestToast());
		assertEquals("3 3 " + R.drawable.rook_30_3, counts(danas));
	}

	/**
	 * The share link carries the first six characters of the review's oID ("5ff412") as revID. A
	 * screenshot file is attached as the stream.
	 */
	@Test
	public void job6ShareSendsTheReviewLinkAndASnapshot() throws Exception {
		searchRestaurants();
		openResult(GOLDEN_GATE);
		openReview("5ff412369f7375e43da5f9ac");
		// The share item must be visible before it is clicked.
		assertTrue(menuShows(R.id.action_share));
		shadowOf(main).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://reviews-host.example/sr?webid=" + GOLDEN_GATE + "&s=&s1=&off=0&revID=5ff412", share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void job7MapsMarkEveryResultAndTheTappedOneOpens() throws Exception {
		searchRestaurants();
		loadNearbyMuseums();
		ListView results = view(R.id.lst_search_results);
		// On this setup the map item opens the Amazon map screen. The Google one is built by hand
		// further down.
		assertTrue(menuShows(R.id.action_map));
		shadowOf(main).clickMenuItem(R.id.action_map);
		Intent mapIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(AmazonMapActivity.class.getName(), mapIntent.getComponent().getClassName());
		AmazonMapActivity amazon = Robolectric.buildActivity(AmazonMapActivity.class, mapIntent).setup().get();
		// The first overlay holds one item per result, in the same order as the results list.
		AmazonMapOverlay overlay = (AmazonMapOverlay) ((MapView) amazon.findViewById(R.id.amazon_map_view)).getOverlays().get(0);
		assertEquals(results.getCount(), overlay.size());
		int hayes = position(results, HAYES);
		assertEquals("Hayes Valley Kitchen", overlay.getItem(hayes).getTitle());
		// Tapping an item opens a popup window with the place's title, its phone and a Go button.
		overlay.tap(hayes);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Hayes Valley Kitchen", ((TextView) popup.findViewById(R.id.shop_title)).getText().toString());
		popup.findViewById(R.id.shop_phone).performClick();
		Intent call = shadowOf(amazon).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + ((TextView) popup.findViewById(R.id.shop_phone)).getText(), call.getDataString());
		// Go finishes the map with a result. Robolectric does not pass that result back on its
		// own, so the test hands it to main, then idles so main opens the chosen result page.
		popup.findViewById(R.id.btn_go).performClick();
		assertTrue(amazon.isFinishing());
		shadowOf(main).receiveResult(mapIntent, shadowOf(amazon).getResultCode(), shadowOf(amazon).getResultIntent());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("Hayes Valley Kitchen", main.getSupportActionBar().getSubtitle());

		// Back returns from the result page to the results list before the map is opened again.
		main.onBackPressed();
		shadowOf(main).clickMenuItem(R.id.action_map);
		mapIntent = shadowOf(main).getNextStartedActivity();
		// a map opened before this one: marker ids count on across maps
		Robolectric.buildActivity(ARMapActivity.class, new Intent(mapIntent).setClass(main, ARMapActivity.class)).setup();
		ARMapActivity google = Robolectric.buildActivity(ARMapActivity.class, new Intent(mapIntent).setClass(main, ARMapActivity.class)).setup().get();
		GoogleMap map = ((SupportMapFragment) google.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(results.getCount(), map.getMarkers().size());
		// The marker at a result's list position must open that result when its info window is
		// clicked.
		map.clickInfoWindow(map.getMarkers().get(position(results, GOLDEN_GATE)));
		assertTrue(google.isFinishing());
		shadowOf(main).receiveResult(mapIntent, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("Golden Gate Noodle House", main.getSupportActionBar().getSubtitle());
	}

	/**
	 * Fills in the Search tab's two fields, searches and waits until the results list has an
	 * adapter. Tests call it first, because it sets main.
	 */
	private void searchRestaurants() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) view(R.id.et_what)).setText("restaurants");
		((EditText) view(R.id.et_where)).setText("San Francisco");
		view(R.id.btn_search).performClick();
		final ListView results = view(R.id.lst_search_results);
		waitFor(() -> results.getAdapter() != null);
	}

	/** The Nearby page loads its own list meanwhile, then the Search tab is back. */
	private void loadNearbyMuseums() throws Exception {
		// This address is the location the Nearby page searches around.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("settings_address", "Boston").commit();
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		shadowOf(getMainLooper()).idle();
		// "android:switcher:<pager id>:<position>" is the tag under which FragmentPagerAdapter
		// stores its page fragments.
		ListView categories = (ListView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView().findViewById(R.id.category_list);
		View museums = row(categories, 5);
		categories.performItemClick(museums, 5, 5);
		// The museums row's own progress bar turns invisible when its load is done.
		waitFor(() -> museums.findViewById(R.id.prgbr_nearby_result).getVisibility() == View.INVISIBLE);
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(0));
		shadowOf(getMainLooper()).idle();
	}

	private void openResult(String id) {
		ListView results = view(R.id.lst_search_results);
		tap(results, position(results, id));
	}

	private ListView openReview(String oid) {
		ListView list = view(R.id.lv_search_result_reviews_list);
		tap(list, findReview(list, oid));
		return view(R.id.lv_single_review);
	}

	/**
	 * Throws an AssertionError rather than returning -1, so a missing id fails the test with a
	 * clear message.
	 */
	private static int position(ListView results, String id) {
		for (int i = 0; i < results.getCount(); i++)
			if (((ResultItem) results.getItemAtPosition(i)).getId().equals(id))
				return i;
		throw new AssertionError("no result " + id);
	}

	/**
	 * Builds a fresh row from the adapter rather than reading a laid-out child, so it works before
	 * the list is drawn. Clicks on the returned view still run the listeners the adapter set on
	 * it.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		// Gives posted and delayed work, such as fragment changes and list loads, 1.5 s of
		// main-looper time before the test goes on.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	/**
	 * Returns the first EntryItem row of the given type. A null title matches any title.
	 */
	private static int find(ListView list, int type, String title) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof EntryItem && ((EntryItem) list.getItemAtPosition(i)).getType() == type
					&& (title == null || title.equals(((EntryItem) list.getItemAtPosition(i)).getTitle())))
				return i;
		throw new AssertionError("no row " + type + " " + title);
	}

	private static int findReview(ListView list, String oid) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof EntryItem && oid.equals(((EntryItem) list.getItemAtPosition(i)).getOurId()))
				return i;
		throw new AssertionError("no review " + oid);
	}

	private static int count(ListView list, int type) {
		int n = 0;
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof EntryItem && ((EntryItem) list.getItemAtPosition(i)).getType() == type)
				n++;
		return n;
	}

	/** The area rows as the list shows them, "name=average ". */
	private static String areas(ListView list) {
		String s = "";
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof EntryItem && ((EntryItem) list.getItemAtPosition(i)).getType() == 1)
				s += ((EntryItem) list.getItemAtPosition(i)).getTitle() + "=" + ((EntryItem) list.getItemAtPosition(i)).getRating() + " ";
		return s;
	}

	/**
	 * Lists each Rating in the given slider's inner list as "name=average ".
	 */
	private String inner(int holder) {
		ListView list = (ListView) ((View) view(holder)).findViewById(R.id.category_inner_list);
		String s = "";
		for (int i = 0; i < list.getCount(); i++)
			s += ((Rating) list.getItemAtPosition(i)).getName() + "=" + ((Rating) list.getItemAtPosition(i)).getRating() + " ";
		return s;
	}

	/** A review row's thumbs-up count, its reviewer's count and the reviewer's rank badge. */
	private static String counts(View row) {
		return ((TextView) row.findViewById(R.id.txt_review_likes)).getText() + " " + ((TextView) row.findViewById(R.id.txt_reviewer_likes)).getText()
				+ " " + shadowOf(((ImageView) row.findViewById(R.id.iv_rank)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Idles first so that pending menu updates have run before the toolbar menu is read.
	 */
	private boolean menuShows(int item) {
		shadowOf(getMainLooper()).idle();
		return ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(item).isVisible();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(id);
	}

	/**
	 * Calls the stub service directly, outside the app. Only < and > are percent-encoded, for the
	 * xml query used by the tests.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url.replace("<", "%3C").replace(">", "%3E")).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Polls up to 200 times, 50 ms apart, for about 10 s in all. The main looper is idled each
	 * round, so results posted from background threads get delivered. The final assert fails if
	 * the condition never held.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
