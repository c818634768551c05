/*
 * Lets a logged-in user change their password. The form is checked, both passwords are hashed with
 * Utils.sha1Hash, and the stored token is sent with them in a GET query through JSONfunctions. The
 * reply decides whether an error dialog or a success dialog appears. The new hash is saved to
 * preferences only after success. The Submit button and the keyboard action on the new-password
 * field both go through submit.
 */
package com.synerel.ableroad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synerel.ableroad.classes.User;
import com.synerel.ableroad.jsonfunctions.JSONfunctions;
import com.synerel.ableroad.utils.Utils;

public class ChangePasswordActivity extends ActionBarActivity {

	/**
	 * Ends in "?" so the query parameters can be added right after it.
	 */
	private static final String ABLEROAD_CHANGE_PW = "https://service.example/Friendly/m/chpw?";

	private EditText et_old_password,et_new_password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		Button btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(submitButtonListener);

		et_old_password = (EditText)findViewById(R.id.et_old_password);
		et_new_password = (EditText)findViewById(R.id.et_new_password);

		et_new_password.setOnEditorActionListener(keyBoardSubmitListner);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setIcon(R.drawable.logo_small);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setSubtitle(R.string.title_activity_change_password);

	}

	private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener submitButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			submit();
		}
	};

	private TextView.OnEditorActionListener keyBoardSubmitListner = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// a hardware Enter calls this for its key down and again for its key up
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
				submit();

			// Returning false lets the editor's default action run as well.
			return false;
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		switch (item.getItemId())
        {
            case android.R.id.home:
                    finish();
                    result = true;
                    break;
            default:
                    result = super.onOptionsItemSelected(item);
        }
		return result;
	}

	/**
	 * The request runs inside this call, so the dialogs appear only once the reply has arrived.
	 */
	private void submit() {
		boolean isValid = validateForm();
		if (isValid) {
			String oldPassword = et_old_password.getText().toString();
			String newPassword = et_new_password.getText().toString();

			String sha1OldPassword = Utils.sha1Hash(oldPassword);
			String sha1NewPassword = Utils.sha1Hash(newPassword);

			//Send change pw request
			sendChangeRequest(sha1OldPassword,sha1NewPassword);
		}
	}

	private void sendChangeRequest(String oldPassword,String newPassword){
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String ticket = preferences.getString("token", "");
		
		// Produces "opw=<old hash>&password=<new hash>&ticket=<stored token>" after the base
		// address. If no token is stored, ticket is empty.
		String url = String.format("%sopw=%s&password=%s&ticket=%s", ABLEROAD_CHANGE_PW,oldPassword,newPassword,ticket);

		String sResult ="";
		try {
			sResult = JSONfunctions.getStringfromURL(getApplicationContext(), url);
		} catch (Exception e) {
			// A failed request leaves sResult empty, which handleResultString reports as error
			// 101.
			e.printStackTrace();
		}

		handleResultString(sResult,newPassword);

	}

	private void handleResultString(final String strResponse,final String newPassword){

		// Replies shorter than five characters, including empty ones, go to the generic error.
		if (strResponse != null && strResponse.length() >= 5) {
			boolean isError;
			// Only the first five characters are checked, so any reply starting with "Error" is an
			// error.
			isError = strResponse.substring(0, 5).matches("Error");
			if (isError == true) {
				// a bare "Error" (the request failed) has no code: the generic message
				String stringErrorToSplit = strResponse.length() > 8 ? strResponse.substring(8) : "0";
				handleError(Integer.parseInt(stringErrorToSplit),getApplicationContext());
			} else {
				String alertTitle = getApplicationContext().getResources().getString(R.string.password_changed_dialog_title);
				String alertBody = getApplicationContext().getResources().getString(R.string.password_changed_dialog_content);


				AlertDialog alertDialog = new AlertDialog.Builder(this).create();

				alertDialog.setTitle(alertTitle);

				alertDialog.setMessage(alertBody);

				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				alertDialog.setIcon(R.drawable.logo_small);
				alertDialog.show();

				//Write to preference on success only
				User.setSha1Password(getApplicationContext(), newPassword);
			}
			

		} else {
			handleError(101,getApplicationContext());
		}
	}

	/**
	 * Only codes 8099 and 50 have their own text. Every other code, including 101, shows the
	 * generic "Failed" message. Text comes from ctx, but the dialog is built on this activity.
	 */
	protected void handleError(int iError,Context ctx){
		String alertTitle ="Failed";
		String alertBody="internal error. Please try again later.";

		switch(iError)
		{


		case 8099:
			alertTitle = ctx.getString(R.string.error_h_email_validation);
			alertBody = ctx.getString(R.string.error_there_was_a_problem_confirming_your_email_);
			break;
		case 50:
			alertTitle = ctx.getString(R.string.error_h_update_required);
			alertBody = ctx.getString(R.string.error_please_update_ableroad_and_get_all_the_latest_features_);
			break;

		}

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(alertTitle);

		alertDialog.setMessage(alertBody);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {



			}
		});

		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.show();

	}

	/**
	 * Checks the old password first and reports only the first failing field. That field gets the
	 * error, a matching content description, focus and a focus accessibility event so screen
	 * readers read the message.
	 */
	private boolean validateForm() {
		Utils util = new Utils();
		boolean pass = false;
		Utils.ValidationEngine.ValidationResult vrPasswordOld = util.validationEngine.passwordIsValid(et_old_password.getText().toString());
		Utils.ValidationEngine.ValidationResult vrPasswordNew = util.validationEngine.passwordIsValid(et_new_password.getText().toString());

		if(vrPasswordOld.getValid()==false){
			et_old_password.setError(vrPasswordOld.getMessage());
			et_old_password.setContentDescription(vrPasswordOld.getMessage());
			et_old_password.requestFocus();
			et_old_password.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
		else if(vrPasswordNew.getValid()==false)
		{
			// Clears an error description left from an earlier attempt, so it is no longer read
			// out for the old field once that field passes.
			et_old_password.setContentDescription(null);
			et_new_password.setError(vrPasswordNew.getMessage());
			et_new_password.setContentDescription(vrPasswordNew.getMessage());
			et_new_password.requestFocus();
			et_new_password.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}

		else
		{
			et_old_password.setContentDescription(null);
			et_new_password.setContentDescription(null);
			pass = true;
		}
		return pass;
	}


}
