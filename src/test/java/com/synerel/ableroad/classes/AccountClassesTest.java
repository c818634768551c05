/*
 * Checks three account paths against the stub service. LoginHelper.handleResultString turns each
 * failing login or sign-up answer into an alert with a set title and message and returns false; on
 * success it returns true and stores the user. AlertHelper.handleError maps numeric codes to a
 * title and message. User stores an AbleRoad or a Facebook account, and logout clears both and
 * closes the active Facebook session. Each User is built fresh from the activity, so the checks
 * read what was stored, not what a helper kept in memory.
 */
package com.synerel.ableroad.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.synerel.ableroad.AbleRoadTestRunner;
import com.synerel.ableroad.R;
import com.synerel.ableroad.jsonfunctions.JSONfunctions;
import com.synerel.ableroad.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubs.server.StubServers;

/** LoginHelper's and AlertHelper's code-to-alert rules, and the user User stores and clears. */
@RunWith(AbleRoadTestRunner.class)
public class AccountClassesTest {

	@Test
	public void loginHelperAlertsEachServiceCodeAndStoresTheUserOnSuccess() throws Exception {
		// Starts the stub service from its reset state, so the login answers below do not depend
		// on what other tests changed.
		StubServers.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Sends a real login for an account that was never confirmed by email. The password goes
		// as its SHA-1 hex, as UtilsTest checks. The answer string is used as the first case, so
		// the test follows whatever the service sends for that account.
		String unconfirmed = JSONfunctions.getStringfromURL(activity, "https://reviews-host.example/Friendly/m/login?email=carol@example.com&password="
				+ Utils.sha1Hash("Carol1234"));
		// Each row holds the answer string, the expected title resource and the expected message
		// resource. A null title means the alert's title is the literal "Failed". A null answer
		// must give the internal-error message.
		Object[][] cases = { { unconfirmed, R.string.error_h_log_in_failed, R.string.error_account_was_not_confirmed_by_email_yet_ },
				{ "Error - 4001", R.string.error_h_log_in_failed, R.string.error_username_or_password_mismatch_ },
				{ "Error - 2001", R.string.error_h_register_failed, R.string.error_this_email_address_is_currently_registered_with_us },
				{ "Error - 8002", null, R.string.error_this_email_address_does_not_exist_on_ableroad },
				{ "Error - 50", R.string.error_h_update_required, R.string.error_please_update_ableroad_and_get_all_the_latest_features_ },
				{ null, null, R.string.error_internal_error_please_try_again_later_ } };
		for (Object[] c : cases) {
			// Every case here must return false. The latest alert dialog is then the one this call
			// just showed.
			assertFalse(LoginHelper.handleResultString(activity, (String) c[0]));
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c[1] == null ? "Failed" : activity.getString((Integer) c[1]), shadowOf(alert).getTitle().toString());
			assertEquals(activity.getString((Integer) c[2]), shadowOf(alert).getMessage().toString());
		}
		// None of the failures may leave a stored login behind.
		assertFalse(User.isLoggedIn(activity));

		String bob = JSONfunctions.getStringfromURL(activity, "https://reviews-host.example/Friendly/m/login?email=bob@example.com&password="
				+ Utils.sha1Hash("Wheel4all"));
		// Bob's real answer passes, and the values below are read back through a new User, so they
		// prove the answer was stored.
		assertTrue(LoginHelper.handleResultString(activity, bob));
		User user = new User(activity);
		// The token and uid come from the stub service's record for Bob. The picture URL is built
		// from the uid, 1002.
		assertEquals(Arrays.asList(User.USER_AR, "b4d0c28a52c7d359f6d7a7e7b9defe30", "Bob", "Stone", "1002", "bob-s", "http://app.example/images/uph/1002.jpg"),
				Arrays.asList(user.getType(), user.getSessionToken(), user.getFirstName(), user.getLastName(), user.getUid(), user.getUserName(),
						user.getProfilePicture()));
	}

	@Test
	public void alertHelperMapsEachCodeGroupToItsTitleAndMessage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int[][] cases = { { 503, R.string.error_h_add_edit_review_error, R.string.error_there_seems_to_be_a_problem_connecting_to_the_server },
				{ 1019, R.string.error_h_add_edit_review_error, R.string.error_there_seems_to_be_a_problem_posting_ },
				{ 1006, R.string.error_invalid_token, R.string.error_please_try_to_log_in_again },
				{ 1015, R.string.error_facebook_user_is_blocked_, R.string.error_facebook_user_is_blocked_please_do_not_hesitate_to_contact_us_at_support_ableroad_com },
				{ 1018, R.string.error_h_ableroad_user_blocked, R.string.error_ableroad_user_blocked },
				{ 1013, R.string.ableroad_user_not_found, R.string.error_user_was_not_found },
				{ 201, R.string.error_h_image_upload_error_, R.string.error_there_seems_to_be_a_problem_uploading_ },
				{ 4001, R.string.error_h_add_edit_review_error, R.string.error_internal_error_please_try_again_later_ } };
		for (int[] c : cases) {
			AlertHelper.handleError(activity, c[0]);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(c[1]), shadowOf(alert).getTitle().toString());
			assertEquals(activity.getString(c[2]), shadowOf(alert).getMessage().toString());
		}
	}

	@Test
	public void userStoresBothAccountKindsAndLogoutClearsThemAndClosesFacebook() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The split gives token, first name, last name, uid, "1" and user name, in the same order
		// as BOB in ResultAndReviewJobsTest. Here the uid field is empty ("::").
		User.setARUser(activity, "tok:Ann:Lee::1:ann".split(":"));
		// With no uid, the profile picture falls back to the shared no-user image instead of an
		// images/uph/<uid>.jpg path.
		assertEquals("https://app.example/images/nouser.jpg", new User(activity).getProfilePicture());

		GraphUser dana = GraphObject.Factory.create(new JSONObject("{\"id\":\"100004567890123\",\"username\":\"dana.fox\",\"first_name\":\"Dana\",\"last_name\":\"Fox\"}"),
				GraphUser.class);
		// A Facebook login stores no session token, so getSessionToken gives "". The picture is
		// the Graph picture URL built from the Facebook id.
		User.setFBUser(activity, dana);
		User user = new User(activity);
		assertEquals(Arrays.asList(User.USER_FB, "", "100004567890123", "dana.fox", "Dana", "Fox", "https://graph.facebook.com/100004567890123/picture"),
				Arrays.asList(user.getType(), user.getSessionToken(), user.getUid(), user.getUserName(), user.getFirstName(), user.getLastName(),
						user.getProfilePicture()));
		assertTrue(User.isLoggedIn(activity));

		// An open active session is needed so the test can see that logout closes it. Application
		// id "0" and a client-token access token are enough to open a session under Robolectric.
		Session session = new Session.Builder(activity).setApplicationId("0").build();
		Session.setActiveSession(session);
		session.open(AccessToken.createFromExistingAccessToken("fbtoken", null, null, AccessTokenSource.CLIENT_TOKEN, null), null);
		assertTrue(session.isOpened());
		User.logout(activity);
		assertTrue(session.isClosed());
		user = new User(activity);
		assertFalse(User.isLoggedIn(activity));
		assertEquals(User.USER_NONE, user.getType());
		// Concatenating all eight getters must give "". A null field would add "null", so this
		// also proves that logout leaves empty strings rather than nulls.
		assertEquals("", user.getUid() + user.getUserName() + user.getFirstName() + user.getLastName() + user.getSessionToken()
				+ user.getPassword() + user.getProfilePicture() + user.getEmail());
	}
}
