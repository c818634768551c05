package com.synerel.ableroad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;

import com.synerel.ableroad.jsonfunctions.JSONfunctions;
import com.synerel.ableroad.utils.Utils;

/**
 * Asks the AbleRoad service to mail a password reset link to an account's email address.
 */
public class LostPasswordActivity extends ActionBarActivity {

	private static final String ABLEROAD_LOST_PW = "https://api.example/Friendly/m/lostpw?";

	private EditText et_email;
	private Button btn_send;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lost_password);

		et_email = (EditText) findViewById(R.id.et_email);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(sendButtonListener);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.logo_small);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setSubtitle(R.string.title_activity_lost_password);
	}

	private View.OnClickListener sendButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.ValidationEngine.ValidationResult vrEmail = new Utils().validationEngine.emailIsValid(et_email.getText().toString());
			if (vrEmail.getValid()) {
				et_email.setContentDescription(null);
				// one request at a time
				btn_send.setEnabled(false);
				new LostPasswordTask().execute(et_email.getText().toString());
			} else {
				et_email.setError(vrEmail.getMessage());
				et_email.setContentDescription(vrEmail.getMessage());
				et_email.requestFocus();
				et_email.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private class LostPasswordTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = String.format("%semail=%s", ABLEROAD_LOST_PW, Uri.encode(params[0]));
			String result = null;
			try {
				result = JSONfunctions.getStringfromURL(getApplicationContext(), url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String strResponse) {
			btn_send.setEnabled(true);
			handleResultString(strResponse);
		}
	}

	/**
	 * Errors come back as "Error - NNNN" (see JSONfunctions); anything else means the mail was
	 * sent.
	 */
	private void handleResultString(String strResponse) {
		if (strResponse == null || strResponse.length() < 5) {
			handleError(0);
		} else if (strResponse.substring(0, 5).matches("Error")) {
			int errorCode = 0;
			try {
				errorCode = Integer.parseInt(strResponse.substring(8).trim());
			} catch (RuntimeException e) {
				// no code after "Error": the generic message
			}
			handleError(errorCode);
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.lost_password_sent_title);
			alertDialog.setMessage(getString(R.string.lost_password_sent_content));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			alertDialog.setIcon(R.drawable.logo_small);
			alertDialog.show();
		}
	}

	/**
	 * The login screen's messages for an unknown or malformed address, else the generic one.
	 */
	private void handleError(int errorId) {
		String alertBody;
		switch (errorId) {
		case 8005:
			alertBody = getString(R.string.error_the_email_address_entered_is_malformed_);
			break;
		case 8002:
			alertBody = getString(R.string.error_this_email_address_does_not_exist_on_ableroad);
			break;
		default:
			alertBody = getString(R.string.error_internal_error_please_try_again_later_);
		}
		AbleRoadApplication.showAlert(this, "Failed", alertBody);
	}
}
