/*
 * Checks the review XML the editors post and how failed posts are shown. It reuses the shared
 * steps of ReviewWritingJobsTest, including fresh() before and after each test. Each post is read
 * back from the stub service through storedReviews. Each failure must show its titled alert and
 * leave the form usable, so the same screen can send again.
 */
package com.synerel.ableroad;

import static com.synerel.ableroad.ReviewWritingJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServers;

/** The review XML the editors post (escaping, ratings, token, new or edit) and the failures of posting. */
@RunWith(AbleRoadTestRunner.class)
public class ReviewPostingTest {
	/**
	 * Holds &, <, > and ', so the stored text matches only if the posted XML escapes them and the
	 * service gives them back unchanged.
	 */
	private static final String TEXT = "Ramp & lift <ok> at O'Neil's";

	@Before
	@After
	public void freshProcess() {
		fresh();
	}

	@Test
	public void newReviewGoesToWrevWithEscapedTextRatingsAndTokenAndItsEditToErev() throws Exception {
		logIn(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "alice@example.com", "Secret123");
		AddEditReviewActivity add = openEditor("Nob Hill Bistro", R.id.action_add);
		rate(add, 1, 1, 2); // Sight, Signage: rated first, listed after mobility
		rate(add, 0, 1, 4); // Mobility, Ramp
		((EditText) add.findViewById(R.id.et_review)).setText(TEXT);
		shadowOf(add).clickMenuItem(R.id.action_send);
		MainActivity shown = Robolectric.buildActivity(MainActivity.class, waitForStart(add)).setup().get();
		JSONObject posted = onlyReview();
		assertEquals(TEXT, posted.getString("rv"));
		assertEquals("Ramp:4,Signage:2", posted.getString("at"));
		// The ri field carries the logged-in user's uid, "1001".
		assertEquals("1001", posted.getString("ri"));

		// the review shown is the user's own: edit replaces it
		waitFor(() -> menuShows(shown, R.id.action_edit));
		AddEditReviewActivity edit = clickToEditor(shown, R.id.action_edit);
		EditText text = (EditText) edit.findViewById(R.id.et_review);
		assertEquals(TEXT, text.getText().toString());
		text.setText("Ramp fixed.");
		shadowOf(edit).clickMenuItem(R.id.action_send);
		// The edit screen then starts the main screen with revId set to the first six characters
		// of the stored oID.
		assertEquals(posted.getString("oID").substring(0, 6), waitForStart(edit).getStringExtra("revId"));
		JSONObject edited = onlyReview();
		// The review keeps its oID, and onlyReview still finds exactly one, so the edit replaced
		// the review instead of adding one.
		assertEquals(posted.getString("oID"), edited.getString("oID"));
		assertEquals("Ramp fixed.", edited.getString("rv"));
		// The ratings are carried into the editor and posted again unchanged.
		assertEquals("Ramp:4,Signage:2", edited.getString("at"));
	}

	@Test
	public void sendFailuresShowTheirAlertAndGiveTheFormBack() throws Exception {
		logIn(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "alice@example.com", "Secret123");
		AddEditReviewActivity add = openEditor("Nob Hill Bistro", R.id.action_add);
		// Neither text nor ratings have been given yet.
		send(add, "Empty Review", "A valid review must contain review text or ratings");
		((EditText) add.findViewById(R.id.et_review)).setText("Quiet inside.");
		storeToken("0123456789abcdef0123456789abcdef"); // no longer the user's
		send(add, "Invalid token", add.getString(R.string.error_please_try_to_log_in_again));
		storeToken("fcc81f27f56bc41903d38257a5fe9ff9");
		// While the stubs are down, the send cannot reach the server.
		StubServers.down(true);
		send(add, "Review error", add.getString(R.string.error_there_seems_to_be_a_problem_connecting_to_the_server));
		StubServers.down(false);

		// a review the service has lost since: its picture and then its text are refused
		shadowOf(add).clickMenuItem(R.id.action_send);
		MainActivity shown = Robolectric.buildActivity(MainActivity.class, waitForStart(add)).setup().get();
		waitFor(() -> menuShows(shown, R.id.action_edit));
		AddEditReviewActivity edit = clickToEditor(shown, R.id.action_edit);
		// Resetting the stub data removes the review just posted.
		StubServers.reset();
		pickFromGallery(edit);
		send(edit, "Image upload error", edit.getString(R.string.error_there_seems_to_be_a_problem_uploading_));
		tap(edit.findViewById(R.id.iv_rev_pic_1));
		// Tapping the picture opens a dialog whose negative button removes the picture, so the
		// next send posts text only.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Remove
		idle(100);
		send(edit, "Review error", edit.getString(R.string.error_there_seems_to_be_a_problem_posting_));
	}

	@Test
	public void instantSubmitFailuresAlertAndEscapedTextPosts() throws Exception {
		logIn(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "alice@example.com", "Secret123");
		// The instant review flow needs a location fix before the nearby list can load.
		fixAt(37.7946, -122.4083);
		InstantReviewActivity instant = startInstantReview(Robolectric.buildActivity(MainActivity.class).setup().get(),
				"Chinatown Dumpling Corner");
		// Skipping the picture moves the pages on to the text and ratings.
		tap(instant.findViewById(R.id.btn_skip));
		settle(instant);
		submit(instant, "Empty Review", "A valid review must contain review text or ratings");
		instant.secondFrag.et_review.setText(TEXT);
		storeToken("0123456789abcdef0123456789abcdef");
		submit(instant, "Invalid token", instant.getString(R.string.error_please_try_to_log_in_again));
		storeToken("fcc81f27f56bc41903d38257a5fe9ff9");
		StubServers.down(true);
		submit(instant, "Review error", instant.getString(R.string.error_there_seems_to_be_a_problem_connecting_to_the_server));
		StubServers.down(false);
		tap(instant.secondFrag.btn_send);
		// A successful submit starts the next activity, which is what is waited for here.
		waitForStart(instant);
		assertEquals(TEXT, storedReviews("chinatown-dumpling-corner-san-francisco").getJSONObject(0).getString("rv"));
	}

	/** The single result of `name`, its add or edit action, the editor it opens. */
	private static AddEditReviewActivity openEditor(String name, int action) {
		MainActivity main = openResult(name);
		// The action must be offered for this result before it is pressed.
		assertTrue(menuShows(main, action));
		return clickToEditor(main, action);
	}

	private static AddEditReviewActivity clickToEditor(MainActivity main, int action) {
		shadowOf(main).clickMenuItem(action);
		Intent open = shadowOf(main).getNextStartedActivity();
		// The isEditMode extra is true only when the edit action opened the editor.
		assertEquals(action == R.id.action_edit, open.getBooleanExtra("isEditMode", false));
		return Robolectric.buildActivity(AddEditReviewActivity.class, open).setup().get();
	}

	/** Area row -> its item row's star picker -> back to the areas. */
	private static void rate(AddEditReviewActivity add, int area, int item, int stars) {
		tapRow((ListView) add.findViewById(R.id.lst_review_categories), area);
		View row = ((ListView) add.findViewById(R.id.category_inner_list)).getChildAt(item);
		// The star view is looked up by name, so stars 4 finds R.id.star4 in that row.
		tap(row.findViewById(add.getResources().getIdentifier("star" + stars, "id", add.getPackageName())));
		// Going back returns from the item list to the areas.
		add.onBackPressed();
	}

	/** Send ends in the alert, and the form is shown again. */
	private static void send(AddEditReviewActivity add, String title, String message) {
		alerts(() -> shadowOf(add).clickMenuItem(R.id.action_send), title, message);
		// After the alert, the form's scroll view is shown again and the progress holder is gone.
		assertEquals(View.VISIBLE, add.findViewById(R.id.sv_add_edit).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.ll_add_edit_pb_holder).getVisibility());
	}

	/** Submit ends in the alert, and can be pressed again. */
	private static void submit(InstantReviewActivity instant, String title, String message) {
		alerts(() -> tap(instant.secondFrag.btn_send), title, message);
		// The button must be enabled again, so the user can retry.
		assertTrue(instant.secondFrag.btn_send.isEnabled());
	}

	private static void alerts(Runnable action, String title, String message) {
		action.run();
		waitFor(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			// Waits for a showing alert with a title. The alert is dismissed below, so an earlier
			// alert never satisfies the next call's wait.
			return alert != null && alert.isShowing() && shadowOf(alert).getTitle().length() > 0;
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(alert).getTitle().toString());
		assertEquals(message, shadowOf(alert).getMessage().toString());
		alert.dismiss();
	}

	private static JSONObject onlyReview() throws Exception {
		JSONArray stored = storedReviews("nob-hill-bistro-san-francisco");
		// Exactly one stored review for the business; two would mean an edit was posted as a new
		// review.
		assertEquals(1, stored.length());
		return stored.getJSONObject(0);
	}
}
