/*
 * Drives the account screens under Robolectric against the stub servers, one job per test. Each
 * test builds activities with start, fills fields with type and presses buttons with click. Local
 * form checks are read back from EditText errors. Server answers arrive from background tasks and
 * are waited for with awaitDialog or awaitFinishing, which sleep in real time and then drain the
 * main looper. The stored user is read back through User and the default SharedPreferences. Stub
 * data is reset before every test, so an account made or a password changed in one test never
 * reaches another.
 */
package com.synerel.ableroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.synerel.ableroad.classes.EntryItem;
import com.synerel.ableroad.classes.LoginHelper;
import com.synerel.ableroad.classes.User;
import com.synerel.ableroad.fragments.BaseSearchFragment;
import com.synerel.ableroad.jsonfunctions.JSONfunctions;
import com.synerel.ableroad.utils.SettingsHelper;
import com.synerel.ableroad.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StubServers;

/** Jobs 10 to 14: log in and sign up, lost password, change password, settings, terms. */
@RunWith(AbleRoadTestRunner.class)
public class AccountJobsTest {

	@Before
	public void freshStubData() {
		// Without this, job12's new password would stay on the service, and a later logIn with
		// "Secret123" would be refused.
		StubServers.reset();
	}

	@Test
	public void job10LoginChecksTheFormReportsMismatchAndStoresTheUser() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.et_email, "alice");
		type(login, R.id.et_password, "Secret123");
		click(login, R.id.btn_login_submit);
		// "alice" has no @, so the form rejects it before anything is sent.
		assertNotNull(((EditText) login.findViewById(R.id.et_email)).getError());
		type(login, R.id.et_email, "alice@example.com");
		type(login, R.id.et_password, "");
		click(login, R.id.btn_login_submit);
		assertNotNull(((EditText) login.findViewById(R.id.et_password)).getError());
		// Both refusals so far were local, so no alert from a server answer may exist yet.
		assertNull("nothing sent", ShadowAlertDialog.getLatestAlertDialog());

		// This password is well formed but wrong, so it is the first attempt that reaches the
		// service.
		type(login, R.id.et_password, "Secret12");
		click(login, R.id.btn_login_submit);
		assertEquals(login.getString(R.string.error_username_or_password_mismatch_), message(awaitDialog()));
		// A refused login must neither store a user nor close the screen.
		assertFalse(User.isLoggedIn(login) || login.isFinishing());

		type(login, R.id.et_password, "Secret123");
		click(login, R.id.btn_login_submit);
		assertFalse("the request runs off the main thread", login.isFinishing());
		// Waits until the background login closes the screen, which happens only after the user is
		// stored.
		awaitFinishing(login);
		User user = new User(login);
		// The password is stored as Utils.sha1Hash of the typed text, never as the text itself;
		// uid, token and nickname come from the service's answer.
		assertEquals(Arrays.asList(User.USER_AR, "alice_w", "1001", "fc46d4f6b95ac897646fd7e988d7f2d0", "alice@example.com", Utils.sha1Hash("Secret123")),
				Arrays.asList(user.getType(), user.getUserName(), user.getUid(), user.getSessionToken(), user.getEmail(), user.getPassword()));
	}

	@Test
	public void job10SignUpOnTheSecondPageChecksEachFieldThenJoins() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.btn_sign_up);
		// The sign-up button flips the ViewFlipper to its second child, index 1.
		assertEquals(1, ((ViewFlipper) login.findViewById(R.id.flipper)).getDisplayedChild());
		// Row i breaks only field i, in the order of fields: nickname "ab", empty password,
		// confirm "secret2" against "secret1", then email "frank". The assertion inside the loop
		// relies on that pairing.
		String[][] steps = { { "ab", "secret1", "secret1", "frank@example.com" }, { "frank", "", "", "frank@example.com" },
				{ "frank", "secret1", "secret2", "frank@example.com" }, { "frank", "secret1", "secret1", "frank" } };
		int[] fields = { R.id.et_su_nickname, R.id.et_su_password, R.id.et_su_confirm, R.id.et_su_email };
		for (int i = 0; i < steps.length; i++) {
			for (int f = 0; f < fields.length; f++) {
				type(login, fields[f], steps[i][f]);
				((EditText) login.findViewById(fields[f])).setError(null);
			}
			click(login, R.id.btn_join);
			assertNotNull("field " + i, ((EditText) login.findViewById(fields[i])).getError());
		}
		assertNull("nothing sent", ShadowAlertDialog.getLatestAlertDialog());

		type(login, R.id.et_su_email, "alice@example.com");
		click(login, R.id.btn_join);
		assertEquals(login.getString(R.string.error_this_email_address_is_currently_registered_with_us),
				message(awaitDialog()));
		assertFalse(User.isLoggedIn(login));

		type(login, R.id.et_su_email, "frank@example.com");
		click(login, R.id.btn_join);
		assertEquals(login.getString(R.string.confirm_email_title), shadowOf(awaitDialog()).getTitle().toString());
		User user = new User(login);
		assertEquals(Arrays.asList(User.USER_AR, "frank", "frank@example.com", Utils.sha1Hash("secret1")),
				Arrays.asList(user.getType(), user.getUserName(), user.getEmail(), user.getPassword()));
		// Only the token's length is checked, 32 characters.
		assertEquals(32, user.getSessionToken().length());
	}

	/**
	 * Facebook's own login screen needs Facebook's servers; backing out of it (a cancel) is local.
	 * The cancel reaches the session only through FacebookBaseActivity.onActivityResult, and its
	 * state change reaches the activity's callback only because onResume handed it on.
	 */
	@Test
	public void job10FacebookButtonLifecycleAndRecreation() {
		// setup() runs create, start and resume, so the callback is handed on before the button is
		// pressed.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		assertTrue(login.findViewById(R.id.login_button).isShown());
		assertTrue(login.findViewById(R.id.profilePicture).isShown());

		click(login, R.id.login_button);
		Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LoginActivity", facebook.getComponent().getClassName());
		// Marks a save as waiting, so the test can see whether the cancel clears it.
		login.pendingAction = FacebookBaseActivity.PendingAction.SAVE_USER;
		shadowOf(login).receiveResult(facebook, Activity.RESULT_CANCELED, null);
		// The session's state change is delivered through the main looper, so it needs draining
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		assertEquals(FacebookBaseActivity.PendingAction.NONE, login.pendingAction);

		login.pendingAction = FacebookBaseActivity.PendingAction.SAVE_USER;
		LoginActivity recreated = controller.recreate().get();
		assertTrue(recreated != login && recreated.findViewById(R.id.login_button).isShown());
		// The pending action set just before recreate must reach the new instance.
		assertEquals(FacebookBaseActivity.PendingAction.SAVE_USER, recreated.pendingAction);
	}

	@Test
	public void job11LostPasswordFromLoginAndSettings() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.btn_lost_password);
		// Kept so the lost-password screen can be started with the intent the login screen sent.
		Intent fromLogin = shadowOf(login).getNextStartedActivity();
		start(MainActivity.class, null);
		SettingsActivity settings = start(SettingsActivity.class, null);
		click(settings, R.id.btn_lost_password);
		// Settings opens the same lost-password screen as login does.
		assertEquals(LostPasswordActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		LostPasswordActivity lost = start(LostPasswordActivity.class, fromLogin);
		click(lost, R.id.btn_send);
		// The field is empty here, so the press is refused locally.
		assertNotNull(((EditText) lost.findViewById(R.id.et_email)).getError());
		// a domain without a dot is no email address
		type(lost, R.id.et_email, "alice@example");
		((EditText) lost.findViewById(R.id.et_email)).setError(null);
		click(lost, R.id.btn_send);
		assertNotNull(((EditText) lost.findViewById(R.id.et_email)).getError());
		assertNull("nothing sent", ShadowAlertDialog.getLatestAlertDialog());
		// The unknown address gets the "does not exist" alert, and the known one gets the "sent"
		// message. The address is passed to assertEquals as the failure message, so a failure
		// names its case.
		String[][] cases = { { "nobody@example.com", lost.getString(R.string.error_this_email_address_does_not_exist_on_ableroad) },
				{ "bob@example.com", lost.getString(R.string.lost_password_sent_content) } };
		for (String[] c : cases) {
			type(lost, R.id.et_email, c[0]);
			click(lost, R.id.btn_send);
			assertEquals(c[0], c[1], message(awaitDialog()));
		}
	}

	@Test
	public void job12ChangePasswordSendsBothHashesWithTheTokenAndKeepsTheStoredOneOnRefusal() throws Exception {
		// A logged-in user with a stored token and hash is needed before the change screen can
		// send anything.
		logIn("alice@example.com", "Secret123");
		ChangePasswordActivity change = start(ChangePasswordActivity.class, null);
		type(change, R.id.et_new_password, "NewSecret9");
		click(change, R.id.btn_submit);
		// A missing old password is refused before anything is sent.
		assertNotNull(((EditText) change.findViewById(R.id.et_old_password)).getError());
		type(change, R.id.et_old_password, "Secret123");
		type(change, R.id.et_new_password, "");
		click(change, R.id.btn_submit);
		assertNotNull(((EditText) change.findViewById(R.id.et_new_password)).getError());
		assertNull("nothing sent", ShadowAlertDialog.getLatestAlertDialog());

		type(change, R.id.et_old_password, "Wrong1234");
		type(change, R.id.et_new_password, "NewSecret9");
		click(change, R.id.btn_submit);
		// The service refuses the wrong old password, and the alert carries the literal title
		// "Failed".
		assertEquals("Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A refusal must leave the stored hash alone; autoLogin sends that hash, so success proves
		// it is still "Secret123".
		assertTrue("the stored password still logs in", autoLogin(change));

		type(change, R.id.et_old_password, "Secret123");
		click(change, R.id.btn_submit);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(change.getString(R.string.password_changed_dialog_title), shadowOf(done).getTitle().toString());
		// After success, the stored hash is replaced by that of the new password.
		assertEquals(Utils.sha1Hash("NewSecret9"), new User(change).getPassword());
		assertTrue("the service took the new password", autoLogin(change));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button closes the change screen once the looper has run its work.
		assertTrue(change.isFinishing());
	}

	@Test
	public void job13SettingsSwitchesAddressLoginStateAndWebsite() throws Exception {
		// The yelpId and revId extras make the search page open that review directly, without a
		// search.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("yelpId", "golden-gate-noodle-house-san-francisco").putExtra("revId", "4b1634");
		MainActivity main = start(MainActivity.class, open);
		BaseSearchFragment search = (BaseSearchFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// Polls for up to 100 rounds of 50 ms, sleeping in real time so the fetch threads can
		// finish and draining the looper so their results reach the fragment.
		for (int i = 0; i < 100 && search.pager < 3; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, search.pager);

		shadowOf(main).clickMenuItem(R.id.action_settings);
		// Settings is built from the intent that the menu item started.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		SettingsActivity settings = controller.get();
		click(settings, R.id.sight_switch);
		click(settings, R.id.hearing_switch);
		type(settings, R.id.et_def_address, "Hayes Valley, San Francisco");
		// After the two clicks, the four flags read mobility true, sight false, hearing false and
		// cognitive true.
		assertEquals(Arrays.asList(true, false, false, true), Arrays.asList(SettingsHelper.getMobility(main), SettingsHelper.getSight(main),
				SettingsHelper.getHearing(main), SettingsHelper.getCognitive(main)));
		// Changing the settings sends the search fragment back from pager 3 to 1.
		assertEquals("back to the result list", 1, search.pager);
		List<String> shown = Arrays.asList("Mobility", "Cognitive");
		ListView resultList = (ListView) search.getView().findViewById(R.id.lst_search_results);
		tap(resultList, 0);
		// Gives the result's reviews a second of looper time to load after the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		ListView result = (ListView) search.getView().findViewById(R.id.lv_search_result_reviews_list);
		// Only the areas still switched on appear as type 1 headers in the reviews list.
		assertEquals(shown, areas(result));
		// Opens every type 2 entry, so the single-review list below is filled.
		for (int i = 0; i < result.getCount(); i++)
			if (result.getAdapter().getItem(i) instanceof EntryItem && ((EntryItem) result.getAdapter().getItem(i)).getType() == 2)
				tap(result, i);
		assertEquals(shown, areas((ListView) search.getView().findViewById(R.id.lv_single_review)));

		assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_login).getVisibility());
		assertFalse(settings.findViewById(R.id.ll_row_user_name).isShown() || settings.findViewById(R.id.btn_logout).isShown());
		click(settings, R.id.btn_login);
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		logIn("alice@example.com", "Secret123");
		// Settings reads the login state again when it resumes, so the login done in another
		// activity shows only after pause and resume.
		controller.pause().resume();
		assertFalse(settings.findViewById(R.id.btn_login).isShown());
		assertTrue(settings.findViewById(R.id.btn_logout).isShown() && settings.findViewById(R.id.ll_row_change_pw).isShown());
		assertEquals("alice_w", ((TextView) settings.findViewById(R.id.txt_logged_in_user_name)).getText().toString());
		click(settings, R.id.btn_change_pw);
		assertEquals(ChangePasswordActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		click(settings, R.id.btn_logout);
		assertFalse(User.isLoggedIn(settings));
		// Concatenating the three fields gives "" only if each one is the empty string; a null
		// would add the text "null".
		assertEquals("", new User(settings).getSessionToken() + new User(settings).getPassword() + new User(settings).getEmail());
		assertTrue(settings.findViewById(R.id.btn_login).isShown() && !settings.findViewById(R.id.ll_row_user_name).isShown());

		click(settings, R.id.btn_go_to_website);
		Intent browse = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.accessguide.example", browse.getDataString());

		GraphUser dana = GraphObject.Factory.create(new JSONObject("{\"id\":\"100004567890123\",\"username\":\"dana.fox\",\"first_name\":\"Dana\"}"), GraphUser.class);
		// A Facebook user is stored while the app one is logged out.
		User.setFBUser(settings, dana);
		SettingsActivity again = start(SettingsActivity.class, null);
		// A Facebook user gets the user-name row but no change-password row.
		assertTrue(again.findViewById(R.id.ll_row_user_name).isShown() && !again.findViewById(R.id.ll_row_change_pw).isShown());
		// The default address and the sight switch set earlier in this test are read back by a
		// fresh settings screen.
		assertEquals("Hayes Valley, San Francisco", ((EditText) again.findViewById(R.id.et_def_address)).getText().toString());
		assertFalse(((CheckBox) again.findViewById(R.id.sight_switch)).isChecked());
	}

	@Test
	public void job14TermsPageLoadsTheBundledAsset() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.btn_terms);
		TermsAndConditionsActivity terms = start(TermsAndConditionsActivity.class, shadowOf(login).getNextStartedActivity());
		// The terms screen loads the page from the app's assets into its WebView.
		assertEquals("file:///android_asset/tac.html", shadowOf((WebView) terms.findViewById(R.id.wv_tac)).getLastLoadedUrl());
		assertTrue(new String(terms.getAssets().open("tac.html").readAllBytes(), "UTF-8").contains("<html"));
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views are laid out
		// and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The alert an AsyncTask's answer shows. */
	private static AlertDialog awaitDialog() throws InterruptedException {
		// A dialog shown by main-looper work appears only when the looper is drained, so "before"
		// is still the previous dialog, or null.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Polls for up to 5 s, 100 rounds of 50 ms. Each round sleeps so the background task can
		// end, then drains the looper so its answer is shown.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After a timeout this returns the old dialog, or null, and the caller's assertion then
		// fails.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void awaitFinishing(Activity activity) throws InterruptedException {
		// Uses the same 5 s polling as awaitDialog, but the test fails at the end if the activity
		// is still open.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
	}

	/**
	 * Logs in through a throwaway login screen; waiting for it to finish means the user is stored.
	 */
	private static void logIn(String email, String password) throws InterruptedException {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.et_email, email);
		type(login, R.id.et_password, password);
		click(login, R.id.btn_login_submit);
		awaitFinishing(login);
	}

	/** What the add/edit review action does with the stored email and password hash. */
	private static boolean autoLogin(Activity activity) throws Exception {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		// handleResultString turns the service's answer into success or failure, as the review
		// actions do.
		return LoginHelper.handleResultString(activity, JSONfunctions.getStringfromURL(activity, "https://reviews-host.example/Friendly/m/login?email="
				+ p.getString("email", "") + "&password=" + p.getString("sha1_password", "")));
	}

	private static void tap(ListView list, int position) {
		// The row view is built by the adapter with no view to reuse, as performItemClick needs a
		// view, and the looper is drained so the click's work runs.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> areas(ListView list) {
		List<String> titles = new ArrayList<>();
		// Keeps only the type 1 entries, which are the area headers, in list order.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof EntryItem && ((EntryItem) list.getAdapter().getItem(i)).getType() == 1)
				titles.add(((EntryItem) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}
}
