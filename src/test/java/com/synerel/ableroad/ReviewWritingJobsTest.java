/*
 * Drives jobs 8 and 9 through the app's screens and holds the steps that ReviewPostingTest shares.
 * Input goes in as touch events dispatched to a view's window, as a finger would, and waiting is
 * done by waitFor. Each round of waitFor sleeps in real time so background requests to the stub
 * servers can finish, then advances the main looper so their results reach the screens. fresh()
 * runs before and after every test and restores the stub data and the app's static picture and
 * location, so nothing carries from one test into the next.
 */
package com.synerel.ableroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synerel.ableroad.classes.ResultItem;
import com.synerel.ableroad.fragments.BusinessesDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.server.StubServers;

/** Jobs 8 (add or edit a review) and 9 (instant review), through the app's own screens. */
@RunWith(AbleRoadTestRunner.class)
public class ReviewWritingJobsTest {

	@Before
	@After
	public void freshProcess() {
		fresh();
	}

	/** The service's data as shipped, and the app's statics as in a new process. */
	static void fresh() {
		// Reviews posted by one test would otherwise be found by onlyReview in the next.
		StubServers.reset();
		AddEditReviewActivity.bitmap1 = null;
		// Zero latitude and longitude are what job9 relies on for its "location not available"
		// alert.
		AbleRoadApplication.mLatitude = AbleRoadApplication.mLongitude = 0;
	}

	@Test
	public void job8_addReviewWithRatingsTextAndPicture() throws Exception {
		MainActivity main = openResult("SoMa Ramen Works");
		assertTrue(menuShows(main, R.id.action_add));
		shadowOf(main).clickMenuItem(R.id.action_add);
		// Adding while logged out opens the login screen; the intent the app started is used to
		// log in.
		logIn(shadowOf(main).getNextStartedActivity(), "alice@example.com", "Secret123");

		// logged in again with the stored email and SHA-1 (the session token has run out), then the editor opens
		storeToken("0123456789abcdef0123456789abcdef");
		shadowOf(main).clickMenuItem(R.id.action_add);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(AddEditReviewActivity.class.getName(), open.getComponent().getClassName());
		assertFalse(open.getBooleanExtra("isEditMode", true));
		AddEditReviewActivity add = Robolectric.buildActivity(AddEditReviewActivity.class, open).setup().get();
		ViewFlipper flipper = (ViewFlipper) add.findViewById(R.id.flipper);

		// areas -> items -> stars: Mobility, Entrance, "4 stars"
		ListView areas = (ListView) add.findViewById(R.id.lst_review_categories);
		tapRow(areas, 0);
		assertEquals(1, flipper.getDisplayedChild());
		ListView items = (ListView) add.findViewById(R.id.category_inner_list);
		tapRow(items, 0);
		assertEquals(2, flipper.getDisplayedChild());
		// Row 1 of the star list gives Entrance four stars and returns the flipper to the items.
		tapRow((ListView) add.findViewById(R.id.star_select_list), 1);
		assertEquals(1, flipper.getDisplayedChild());
		ImageView average = (ImageView) add.findViewById(R.id.img_average_stars);
		assertEquals("4.0stars", average.getContentDescription());
		// the star picker of Ramp: two stars
		tap(items.getChildAt(1).findViewById(R.id.star2));
		// The average is now (4 + 2) / 2 = 3.0.
		assertEquals("3.0stars", average.getContentDescription());
		add.onBackPressed();
		assertEquals(0, flipper.getDisplayedChild());
		// The area list redraws its row only after the looper runs.
		idle(100);
		assertEquals("3.0 stars", areas.getChildAt(0).findViewById(R.id.ar_disability_stars).getContentDescription());

		((EditText) add.findViewById(R.id.et_review)).setText("Ramp at the side door.");
		// with a camera app installed, the chooser offers it, writing to a file
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(add.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Parcelable[] cameras = pickFromGallery(add).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// The installed camera app is the one extra choice the chooser offers.
		assertEquals(1, cameras.length);
		Uri output = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("file", output.getScheme());
		// The 300x200 picture picked from the gallery ends as a 200x200 bitmap.
		assertEquals(200, AddEditReviewActivity.bitmap1.getWidth());
		assertEquals(200, AddEditReviewActivity.bitmap1.getHeight());

		shadowOf(add).clickMenuItem(R.id.action_send);
		Intent done = waitForStart(add);
		assertEquals("soma-ramen-works-san-francisco", done.getStringExtra("yelpId"));
		// The revId extra is six characters long.
		assertEquals(6, done.getStringExtra("revId").length());
		MainActivity shown = Robolectric.buildActivity(MainActivity.class, done).setup().get();
		waitFor(() -> shown.findViewById(R.id.review_text) != null && shown.findViewById(R.id.review_text).isShown());
		assertEquals("Ramp at the side door.", ((TextView) shown.findViewById(R.id.review_text)).getText().toString());
		// its pictures, at the bottom: the one uploaded, then none
		ListView review = (ListView) shown.findViewById(R.id.lv_single_review);
		// Scrolls to the last row, so the picture row gets laid out.
		review.setSelection(review.getCount() - 1);
		// The second picture's tag is "0", meaning no picture, and is set only once the row is
		// bound.
		waitFor(() -> shown.findViewById(R.id.iv_rev_pic_2) != null && "0".equals(shown.findViewById(R.id.iv_rev_pic_2).getTag()));
		ImageView picture = (ImageView) shown.findViewById(R.id.iv_rev_pic_1);
		assertTrue(((String) picture.getTag()).endsWith("_1.jpg"));
		assertEquals(View.VISIBLE, picture.getVisibility());

		// the next review starts without the last one's picture
		Robolectric.buildActivity(AddEditReviewActivity.class, open).setup();
		// The new editor clears the static bitmap that the last review left behind.
		assertNull(AddEditReviewActivity.bitmap1);
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void job9_instantReviewWithPictureTextAndRatings() throws Exception {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		shadowOf(main).clickMenuItem(R.id.action_instant_review);
		// fresh() left no location fix, so the action shows this alert instead of the nearby list.
		assertEquals(main.getString(R.string.location_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		fixAt(37.7946, -122.4083);

		// the app goes to the background while the nearby list loads; back, the list loads again
		shadowOf(main).clickMenuItem(R.id.action_instant_review);
		main.getSupportFragmentManager().executePendingTransactions();
		// The lifecycle goes through stop and start again while the nearby list's request is still
		// running.
		screen.pause().stop().start().resume();
		BusinessesDialog businesses = (BusinessesDialog) main.getSupportFragmentManager().findFragmentByTag("businesses");
		// The dialog must still end up with results and rows after coming back.
		waitFor(() -> businesses.results != null && businesses.lv.getChildCount() > 0);
		businesses.dismiss();

		// logged out: submit opens the login screen; back from it, Send posts as the new user
		InstantReviewActivity instant = startInstantReview(main, "Chinatown Dumpling Corner");
		tap(instant.findViewById(R.id.btn_skip));
		settle(instant);
		assertEquals(1, instant.mViewPager.getCurrentItem());
		instant.secondFrag.et_review.setText("Wide aisles.");
		tap(instant.secondFrag.btn_send);
		// Send while logged out opens the login screen and leaves the button enabled.
		assertTrue("sendable after logging in", instant.secondFrag.btn_send.isEnabled());
		logIn(shadowOf(instant).getNextStartedActivity(), "alice@example.com", "Secret123");
		// Back from logging in, the same screen sends as the new user.
		tap(instant.secondFrag.btn_send);
		assertEquals(MainActivity.class.getName(), waitForStart(instant).getComponent().getClassName());
		assertEquals("Wide aisles.", storedReviews("chinatown-dumpling-corner-san-francisco").getJSONObject(0).getString("rv"));

		cameraOn();
		instant = startInstantReview(main, "Chinatown Dumpling Corner");
		// a review screen for another place, opened meanwhile, leaves this one's review alone
		startInstantReview(main, 1, "Golden Gate Noodle House");
		tap(instant.findViewById(R.id.btn_capture));
		settle(instant);
		assertEquals(1, instant.mViewPager.getCurrentItem());
		// Capturing turns the pages to the text page and shows the captured picture.
		assertNotNull(((ImageView) instant.findViewById(R.id.image_preview)).getDrawable());
		// the text field, emptied, offers suggestions; the post edits the review above
		instant.secondFrag.et_review.setText("");
		tap(instant.secondFrag.et_review);
		// Tapping the empty field shows a suggestion list; item 1 is picked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The suggestion is inserted followed by a space.
		String text = main.getResources().getStringArray(R.array.suggestions)[1] + " ";
		assertEquals(text, instant.secondFrag.et_review.getText().toString());
		// Mobility -> its items -> four stars for Entrance
		tapRow(instant.secondFrag.getListView(), 0);
		settle(instant);
		assertEquals(2, instant.mViewPager.getCurrentItem());
		// Row 0 of the item page is Entrance.
		tap(instant.thirdFrag.getListView().getChildAt(0).findViewById(R.id.star4));
		instant.onBackPressed();
		settle(instant);
		assertEquals("4.0 stars", instant.secondFrag.getListView().getChildAt(0).findViewById(R.id.ar_disability_stars).getContentDescription());

		tap(instant.secondFrag.btn_send);
		Intent done = waitForStart(instant);
		assertEquals(MainActivity.class.getName(), done.getComponent().getClassName());
		assertEquals("chinatown-dumpling-corner-san-francisco", done.getStringExtra("yelpId"));
		JSONObject posted = storedReviews("chinatown-dumpling-corner-san-francisco").getJSONObject(0);
		// The revId passed on is a prefix of the stored oID.
		assertTrue(posted.getString("oID").startsWith(done.getStringExtra("revId")));
		assertEquals(text, posted.getString("rv"));
		assertEquals("Entrance:4", posted.getString("at"));
		// The captured picture was uploaded and is served under the review's oID with the suffix
		// _1.jpg.
		assertEquals(200, status("http://images.example/images/reviews/" + posted.getString("oID") + "_1.jpg"));
	}

	/** The main screen's instant review action: the nearby list, the row of `name`, the review screen it opens. */
	static InstantReviewActivity startInstantReview(MainActivity main, String name) {
		// Row 0 is the nearest business.
		return startInstantReview(main, 0, name);
	}

	/** As above, with `name` in the given row of the nearby list, nearest first. */
	static InstantReviewActivity startInstantReview(MainActivity main, int row, String name) {
		shadowOf(main).clickMenuItem(R.id.action_instant_review);
		idle(100);
		BusinessesDialog dialog = (BusinessesDialog) main.getSupportFragmentManager().findFragmentByTag("businesses");
		// Waits until the list has a laid-out child at the row, so getChildAt(row) below is not
		// null.
		waitFor(() -> dialog.results != null && dialog.lv.getChildCount() > row);
		assertEquals(name, dialog.results.get(row).getName());
		tap(dialog.lv.getChildAt(row));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(InstantReviewActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(InstantReviewActivity.class, open).setup().get();
	}

	/** A fresh GPS fix, handed to the app's location listener. */
	static void fixAt(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The fix is stamped with the current time, so it is fresh.
		fix.setTime(System.currentTimeMillis());
		AbleRoadApplication.getInstance().getLocationListener().onLocationChanged(fix);
	}

	/** The device gets a back-facing camera. */
	static void cameraOn() {
		// The package manager must report a camera feature, and ShadowCamera must list camera 0 as
		// back-facing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	/** Lets the pages' slide run its course, frame by frame. */
	static void settle(InstantReviewActivity instant) {
		// Each of the 50 rounds advances the pager's scroll by one frame and then runs 20 ms of
		// looper time, a second in all.
		for (int i = 0; i < 50; i++) {
			instant.mViewPager.computeScroll();
			idle(20);
		}
	}

	/** Robolectric's camera hands over an empty picture; this one hands over a real 640x480 JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject
		private Camera camera;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Answers at once with a 640x480 JPEG on the jpeg callback; the shutter and raw
			// callbacks are never called.
			jpeg.onPictureTaken(jpeg(640, 480), camera);
		}
	}

	// ---- shared steps ----

	/** Searches restaurants in San Francisco on the Search page and taps the row of `name`. */
	static MainActivity openResult(String name) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.et_what)).setText("restaurants");
		((EditText) main.findViewById(R.id.et_where)).setText("San Francisco");
		tap(main.findViewById(R.id.btn_search));
		ListView list = (ListView) main.findViewById(R.id.lst_search_results);
		waitFor(() -> list.isShown() && list.getChildCount() > 0);
		// Walks the adapter until the row's name matches, then scrolls it into view.
		int row = 0;
		while (!((ResultItem) list.getAdapter().getItem(row)).getName().equals(name))
			row++;
		list.setSelection(row);
		idle(100);
		// Children are only the visible rows, so the adapter position is shifted by the first
		// visible one; for example row 12 with row 9 first visible is child 3.
		tap(list.getChildAt(row - list.getFirstVisiblePosition()));
		waitFor(() -> main.findViewById(R.id.lv_search_result_reviews_list).isShown());
		return main;
	}

	/** Logs in on the login screen the app opened. */
	static void logIn(Intent login, String email, String password) {
		// Fails unless the app really opened the login screen.
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) screen.findViewById(R.id.et_email)).setText(email);
		((EditText) screen.findViewById(R.id.et_password)).setText(password);
		tap(screen.findViewById(R.id.btn_login_submit));
		// The login screen finishes only after the user is stored.
		waitFor(screen::isFinishing);
	}

	static void storeToken(String token) {
		// commit() writes at once, so the app's next request reads the new token.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", token).commit();
	}

	/** The reviews the service holds for a business, as the app's review fetch reads them. */
	static JSONArray storedReviews(String yelpId) throws Exception {
		// Uses the same query XML and json flag as the app's fetch; the yelpId selects the
		// business.
		String xml = "<businesses json=\"true\"><newexternalID>" + yelpId + "</newexternalID></businesses>";
		URLConnection c = new URL("https://reviews.example/Friendly/rest?xml=" + URLEncoder.encode(xml, "UTF-8")).openConnection();
		try (InputStream in = c.getInputStream()) {
			// The answer's businesses array holds the stored reviews, newest first as the tests
			// read index 0.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("businesses");
		}
	}

	static int status(String url) throws Exception {
		// Only the status code is read; the body is never fetched.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	/** Whether the activity's menu, prepared as the action bar would, shows the item. */
	static boolean menuShows(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		// A fresh RoboMenu is created and then prepared, so visibility rules set in
		// onPrepareOptionsMenu apply.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isVisible() && menu.findItem(id).isEnabled();
	}

	/** The chooser answers with the gallery's Uri of a new 300x200 picture; no crop activity is installed. */
	static Intent pickFromGallery(Activity activity) throws Exception {
		tap(activity.findViewById(R.id.btn_add_pic));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "ramp.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Inserts a MediaStore row, then reads its DATA path so the picture file can be written
		// where the app will look.
		Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor row = activity.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		File file = new File(row.getString(0));
		row.close();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), jpeg(300, 200));
		// While the result is handled, any activity the app starts must resolve, as on a device.
		// The check is switched off afterwards because other steps start activities that nothing
		// installed answers.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		return chooser;
	}

	static byte[] jpeg(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// A single red pixel at the centre; the rest of the image stays black.
		image.setRGB(width / 2, height / 2, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			// Writing to a ByteArrayOutputStream has no real I/O to fail, so any IOException ends
			// the test.
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	static Intent waitForStart(Activity activity) {
		Intent[] next = new Intent[1];
		// The lambda cannot assign a local, so a one-element array holds the intent.
		// getNextStartedActivity consumes it, so it is kept rather than asked for again.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A finger down and up on the middle of the view, through its window. */
	static void tap(View view) {
		// scrolled into the window first, as a user would
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		idle(100);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre in window coordinates; for example a view at (40, 300), 200 wide and 60 high,
		// is tapped at (140, 330).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = view.getRootView();
		// Sent to the root, so the window's own hit testing picks the view that would receive the
		// touch.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down, a short tap rather than a long press.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Gives click handlers, page changes and animations 1.5 s of looper time.
		idle(1500);
	}

	/** Taps a list row on its name, away from any buttons in it. */
	static void tapRow(ListView list, int row) {
		// Lets the list lay out its rows before getChildAt reads them.
		idle(100);
		View name = list.getChildAt(row).findViewById(R.id.txt_disability_category);
		// Rows without a name view are tapped in their middle.
		tap(name != null ? name : list.getChildAt(row));
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			// Up to 200 rounds of 50 ms real sleep, about 10 s, before the test fails.
			assertTrue("waited 10 s", i < 200);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Advances the looper as well, so results posted by background threads are delivered.
			idle(50);
		}
	}
}
