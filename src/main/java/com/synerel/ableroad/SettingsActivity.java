/*
 * Settings screen that restores and saves the user's preferences and shows account actions that
 * match the current login state. onCreate calls setWidgets, which binds the four accessibility
 * checkboxes and the default-address field to stored values and saves each change straight away.
 * onCreate then wires the account and website buttons. onResume and the logout listener call
 * setLogBtn, which reads the stored user type and name to decide which login, logout, user-name
 * and change-password views are shown. The action bar's up arrow and the back key close the
 * screen.
 */
package com.synerel.ableroad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synerel.ableroad.classes.User;

public class SettingsActivity extends ActionBarActivity {

	private Button changePw;
	/**
	 * Assigned in onCreate; setLogBtn treats a non-null loginBtn as proof that these lookups have
	 * already run.
	 */
	private Button loginBtn;
	private Button logoutBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_first_view);

		// Runs before the buttons are looked up; it only touches the checkboxes and the address
		// field.
		setWidgets();

		changePw = (Button) findViewById(R.id.btn_change_pw);
		changePw.setOnClickListener(changePWButtonListener);

		loginBtn = (Button) findViewById(R.id.btn_login);
		loginBtn.setOnClickListener(loginButtonListener);
		logoutBtn = (Button) findViewById(R.id.btn_logout);
		logoutBtn.setOnClickListener(logoutButtonListener);
		findViewById(R.id.btn_lost_password).setOnClickListener(lostPasswordButtonListener);

		Button btnWebsite = (Button) findViewById(R.id.btn_go_to_website);
		btnWebsite.setOnClickListener(websiteButtonListener);


		// set action bar back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The title is blanked so that the subtitle alone names the screen next to the small logo.
		getSupportActionBar().setIcon(R.drawable.logo_small);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setSubtitle(R.string.title_settings);
	}

	@Override
	public void onStart() {
		super.onStart();

	}



	/**
	 * Option item select listener for action bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;
		switch (item.getItemId()) {

			// The up arrow just closes this screen and reports the event as consumed; other items
			// are left to the superclass.
			case android.R.id.home:
				this.finish();
				success = true;
				break;

			default:
				success = super.onOptionsItemSelected(item);
				break;
		}
		return success;
	}


	@Override
	protected void onResume() {

		super.onResume();

		// Runs on every return to this screen, so a login completed in LoginActivity shows up here
		// without recreating the activity.
		setLogBtn(AbleRoadApplication.getInstance().checkIfIsLoggedin());
	}


	/**
	 * Set the log in/out button according to the login status of the user.
	 *
	 * @param isLoggedIn whether the user is logged in
	 */
	protected void setLogBtn(boolean isLoggedIn) {

		LinearLayout userNameHolder = (LinearLayout) findViewById(R.id.ll_row_user_name);
		LinearLayout changePwHolder = (LinearLayout) findViewById(R.id.ll_row_change_pw);

		// When loginBtn is null, the else branch looks up the two buttons again and toggles only
		// those, leaving the name and change-password rows as they are.
		if (loginBtn != null) {

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Missing values fall back to USER_NONE, which shows the change-password row, and to the
			// name "Anonymous".
			int utype = preferences.getInt("utype", User.USER_NONE);
			String uname = preferences.getString("uname", "Anonymous");
			TextView userNameTxt = (TextView) findViewById(R.id.txt_logged_in_user_name);
			// Logged in: login is hidden, logout and the user-name row are shown, and the stored
			// name is displayed, so a missing name shows "Anonymous".
			if (isLoggedIn) {
				loginBtn.setVisibility(View.GONE);
				logoutBtn.setVisibility(View.VISIBLE);
				userNameHolder.setVisibility(View.VISIBLE);

				// show change password option unless the user logged in with Facebook
				if (utype != User.USER_FB) {
					changePwHolder.setVisibility(View.VISIBLE);
				}

				userNameTxt.setText(uname);

			} else {
				// Logged out: only the login button stays visible, and the name text is cleared so
				// no earlier user's name remains.
				loginBtn.setVisibility(View.VISIBLE);
				logoutBtn.setVisibility(View.GONE);
				userNameHolder.setVisibility(View.GONE);
				changePwHolder.setVisibility(View.GONE);

				userNameTxt.setText("");

			}

		} else {
			Button loginActivityBtn = (Button) findViewById(R.id.btn_login);
			Button logoutActivityBtn = (Button) findViewById(R.id.btn_logout);
			if (loginActivityBtn != null && logoutActivityBtn != null) {
				if (isLoggedIn) {

					loginActivityBtn.setVisibility(View.GONE);
					logoutActivityBtn.setVisibility(View.VISIBLE);
				} else {

					loginActivityBtn.setVisibility(View.VISIBLE);
					logoutActivityBtn.setVisibility(View.GONE);
				}
			}
		}
	}


	protected View.OnClickListener lostPasswordButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Opened from the application context, then launched through this activity.
			final Intent intent = new Intent(getApplicationContext(), LostPasswordActivity.class);

			SettingsActivity.this.startActivity(intent);
		}

	};

	@Override
	protected void onPause() {

		// Dismiss keyboard
		EditText et_address = (EditText) findViewById(R.id.et_def_address);
		// Uses the address field's window token, so the keyboard is hidden even when another view
		// has focus as the screen is left.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_address.getWindowToken(), 0);

		super.onPause();

	}

	/**
	 * Dismiss keyboard when the done button is pressed
	 */
	private TextView.OnEditorActionListener addressDoneListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			// Only the Done action hides the keyboard, but returning true consumes every editor
			// action on this field.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return true;
		}
	};


	@Override
	public void onBackPressed() {

		super.onBackPressed();
		this.finish();
	}

	/* OnClick Listeners */

	// When pressed go to the website
	private View.OnClickListener websiteButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			final Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.accessguide.example"));
			startActivity(browse);
		}
	};

	//change password
	private View.OnClickListener changePWButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Built from the application context like the lost-password intent; started from this
			// activity.
			final Intent intent = new Intent(getApplicationContext(),
					ChangePasswordActivity.class);

			startActivity(intent);
		}
	};

	//Login
	private View.OnClickListener loginButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			final Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
			SettingsActivity.this.startActivity(intent);
		}
	};

	//Logout
	private View.OnClickListener logoutButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			// setLogBtn is called directly because onResume does not run when the buttons change
			// while the screen is in front.
			User.logout(getApplicationContext());
			setLogBtn(false);
		}
	};

	/**
	 * Binds the checkboxes and the address field to stored values. Each checkbox gets its listener
	 * before setChecked, so restoring a value that differs from the layout default fires the
	 * listener, which writes the same value back.
	 */
	private void setWidgets() {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		CheckBox mobilitySwitch = (CheckBox) findViewById(R.id.mobility_switch);
		mobilitySwitch.setOnCheckedChangeListener(mobilitySwitchlistener);
		CheckBox sightSwitch = (CheckBox) findViewById(R.id.sight_switch);
		sightSwitch.setOnCheckedChangeListener(sightSwitchlistener);
		CheckBox hearingSwitch = (CheckBox) findViewById(R.id.hearing_switch);
		hearingSwitch.setOnCheckedChangeListener(hearingSwitchlistener);
		CheckBox cognitiveSwitch = (CheckBox) findViewById(R.id.cognitive_switch);
		cognitiveSwitch.setOnCheckedChangeListener(cognitiveSwitchlistener);



		// Set checkboxes according to the saved user settings
		mobilitySwitch.setChecked(AbleRoadApplication.getSettingsHelper().getMobility(getApplicationContext()));
		sightSwitch.setChecked(AbleRoadApplication.getSettingsHelper().getSight(getApplicationContext()));
		hearingSwitch.setChecked(AbleRoadApplication.getSettingsHelper().getHearing(getApplicationContext()));
		cognitiveSwitch.setChecked(AbleRoadApplication.getSettingsHelper().getCognitive(getApplicationContext()));


		EditText et_address = (EditText) findViewById(R.id.et_def_address);
		// An address that was never saved appears as an empty field.
		String address = preferences.getString("settings_address", "");
		et_address.setText(address);
		et_address.setOnEditorActionListener(addressDoneListener);

		// Added after setText, so loading the stored address does not trigger a write. Any later
		// edit, including one that clears the field, stores the whole current text.
		et_address.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String txt = s.toString();
				// save to shared preferences
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("settings_address", txt);
				// commit writes synchronously on every text change, so the stored address always
				// matches the field; for example, typing three characters causes three writes.
				editor.commit();

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});

	}

	/*	Checkbox listeners - save the user's settings when changed	*/

	private OnCheckedChangeListener mobilitySwitchlistener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// Saved on every toggle through the shared settings helper, the same one setWidgets
			// reads from, so the box shows the saved state when the screen opens again.
			AbleRoadApplication.getSettingsHelper().saveMobility(getApplicationContext(), isChecked);

		}
	};

	private OnCheckedChangeListener sightSwitchlistener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			AbleRoadApplication.getSettingsHelper().saveSight(getApplicationContext(), isChecked);

		}
	};

	private OnCheckedChangeListener hearingSwitchlistener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			AbleRoadApplication.getSettingsHelper().saveHearing(getApplicationContext(), isChecked);
		}
	};

	private OnCheckedChangeListener cognitiveSwitchlistener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			AbleRoadApplication.getSettingsHelper().saveCognitive(getApplicationContext(), isChecked);
		}
	};
}
