/*
 * Drives a two-panel login and sign-up screen, plus a Facebook login button whose fetched profile
 * is stored through User. The flipper starts on the login panel, and the pager field tracks which
 * panel is showing so that slide() and the home arrow agree on it. Login and join each follow the
 * same path: a connectivity check, then form validation, then Utils.sha1Hash on the password, then
 * an AsyncTask GET built by string formatting. On the UI thread the response is either split on
 * ':' and saved through User, or read as "Error" plus a numeric code that handleError turns into a
 * dialog. Text-to-speech is started in onCreate and shut down in onDestroy.
 */
package com.synerel.ableroad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.LoggingBehavior;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;
import com.synerel.ableroad.classes.AlertHelper;
import com.synerel.ableroad.classes.User;
import com.synerel.ableroad.jsonfunctions.JSONfunctions;
import com.synerel.ableroad.utils.AnimationFactory;
import com.synerel.ableroad.utils.Installation;
import com.synerel.ableroad.utils.SlideAnimation;
import com.synerel.ableroad.utils.Utils;
import com.synerel.ableroad.utils.Utils.ValidationEngine;
import com.synerel.ableroad.utils.Utils.ValidationEngine.ValidationResult;

import java.util.Locale;

/**
 * Main login activity
 *
 */
public class LoginActivity extends FacebookBaseActivity implements TextToSpeech.OnInitListener {
	
	/****************private constant***********************/
	private static final String TAG="LoginActivity";

	/****************protected constant*********************/
	protected static final int FIRST_VIEW = 0;
	/**
	 * Panel indices double as the expected value of pager, so slide(FIRST_VIEW, …) only acts while
	 * the login panel (0) is shown and moves to 1.
	 */
	protected static final int SECOND_VIEW = 1;
	/****************private member*************************/
	private EditText et_email;
	private EditText et_password;
	private LoginButton loginButton;
	private ProfilePictureView profilePictureView;
	/**
	 * Default shared preferences; a successful login writes the "email" and "sha1_password" keys
	 * here.
	 */
	private SharedPreferences preferences;
	private ViewFlipper flipper;
	private Button btnLoginSubmit;
	private TextToSpeech tts;
	
	/****************protected member*************************/
	protected int pager=FIRST_VIEW;
	/**
	 * Supplies the in/out animations that slide() installs on the flipper before each panel
	 * change.
	 */
	protected SlideAnimation slider = new SlideAnimation();
	protected EditText et_su_nickname;
	protected EditText et_su_password;
	protected EditText et_su_passwordConfirm;
	protected EditText et_su_email;
	
	/***************anonymous inner class*******************/
	private TextView.OnEditorActionListener signUpListener= new TextView.OnEditorActionListener() 
	{	
	    // Fires when the IME action is pressed in the sign-up email field. Returning false leaves
	    // the event unconsumed, so the editor's default action handling still runs after the join
	    // attempt.
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	    {
	    	boolean hasInternet = haveInternet(getApplicationContext());
	    	if(!hasInternet)
	    	{
	    		showNoConnectionDialog(LoginActivity.this);
	    	}
	    	else
	    	{
	    		joinSubmit();
	    	}
	        return false;
	    }
	
	};
	/**
	 * Same pattern as the sign-up listener, but it is attached to the login password field and
	 * triggers the login path.
	 */
	private TextView.OnEditorActionListener thisLoginListener= new TextView.OnEditorActionListener() 
	{	
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	    {
	    	boolean hasInternet = haveInternet(getApplicationContext());
	    	if(!hasInternet)
	    	{
	    		showNoConnectionDialog(LoginActivity.this);
	    	}
	    	else
	    	{
	    		onClickThisLogin();
	    	}
	        return false;
	    }
	
	};
	
	/**********Click Listeners************************/
	protected View.OnClickListener signUpButtonListener = new View.OnClickListener()
	{
		// Moves from the login panel to the sign-up panel; it does nothing if the sign-up panel is
		// already showing, because slide() requires pager == FIRST_VIEW.
		public void onClick(View view)
		{
			slide(FIRST_VIEW, AnimationFactory.FlipDirection.LEFT_RIGHT);
		}
	};
	protected View.OnClickListener lostPasswordButtonListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			Intent intent = new Intent(getApplicationContext(), LostPasswordActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	};
	protected View.OnClickListener termsButtonListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			Intent intent = new Intent(getApplicationContext(), TermsAndConditionsActivity.class);
	    	startActivity(intent);
		}
	};
	/**
	 * The button and the password-field IME action share one path: if there is no network only the
	 * dialog is shown, otherwise onClickThisLogin runs.
	 */
	protected View.OnClickListener loginSubmitButtonListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			boolean hasInternet = haveInternet(getApplicationContext());
	    	if(!hasInternet)
	    	{
	    		showNoConnectionDialog(LoginActivity.this);
	    	}
	    	else
	    	{
	    		onClickThisLogin();
	    	}
		}
	};
	/**
	 * Join mirrors the login button: the connectivity dialog when offline, otherwise validation
	 * and the join request.
	 */
	protected View.OnClickListener joinButtonListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			boolean hasInternet = haveInternet(getApplicationContext());
	    	if(!hasInternet)
	    	{
	    		showNoConnectionDialog(LoginActivity.this);
	    	}
	    	else
	    	{
	    		joinSubmit();
	    	}
		}
	};
	/*************************************************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    
        // uiHelper, callback, pendingAction and PENDING_ACTION_BUNDLE_KEY are not declared in this
        // class; the helper must be created and given onCreate before the layout and the login
        // button are set up.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        // Restores the Facebook action that was pending before a recreation; it is only read when
        // there is a saved state.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            pendingAction = PendingAction.valueOf(name);
        }
		setContentView(R.layout.activity_login);
	
		profilePictureView=(ProfilePictureView) findViewById(R.id.profilePicture);
		loginButton=(LoginButton) findViewById(R.id.login_button);
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		// Runs whenever the login button finishes fetching user info. A non-null user is stored
		// and the screen is closed; a null user clears the stored login through User.logout.
		loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback()
		{
			@Override
			public void onUserInfoFetched(GraphUser user) 
			{
		       // Stores the fetched profile in the user field, which is not declared in this
		       // class, before handlePendingAction runs.
		       LoginActivity.this.user = user;
		       if (user != null) 
		       {
		    	   User.setFBUser(getApplicationContext(), user);
		    	   Log.i(TAG,"user:"+user.getFirstName()+" "+user.getLastName());
			       finish();
		    	   handlePendingAction();
		       }
		       else
		       {
		    	   Log.e(TAG,"user=null");
		    	   User.logout(getApplicationContext());
		       }
		    }
		});
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// The flipper holds the login and sign-up panels in that order; slide() relies on this
		// order for showNext and showPrevious.
		flipper = ((ViewFlipper) this.findViewById(R.id.flipper));
		
		btnLoginSubmit = (Button) findViewById(R.id.btn_login_submit);
		btnLoginSubmit.setOnClickListener(loginSubmitButtonListener);
		
		Button btnLostPassword = (Button) findViewById(R.id.btn_lost_password);
		btnLostPassword.setOnClickListener(lostPasswordButtonListener);
			
		Button btnSU = (Button) findViewById(R.id.btn_sign_up);
		btnSU.setOnClickListener(signUpButtonListener); 
		
		loginSetup(savedInstanceState);// sets up the login form: email, password and their listeners
		signUpSetup();
		
	    // onInit is called back once the engine is ready; speakOut before that point is not
	    // guarded here.
	    tts =  new TextToSpeech(getApplicationContext(), this); // initiate tts engine
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);	//adds back arrow to action bar
	    getSupportActionBar().setIcon(R.drawable.logo_small);
	    getSupportActionBar().setTitle("");		//empties title for logo only
	    getSupportActionBar().setSubtitle(R.string.title_login);
	    
	}
	 /**
	  * The home arrow closes the screen only from the login panel; from the sign-up panel it
	  * slides back instead, which also resets pager to FIRST_VIEW.
	  */
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {
	    	boolean bResult = true;
	        switch (item.getItemId()) 
	        {
	        case android.R.id.home:
	        	if (pager == FIRST_VIEW)
	        	{
	        		finish();
	        	}
	        	else
	        	{
	        		slide(SECOND_VIEW, AnimationFactory.FlipDirection.RIGHT_LEFT);
	        	}
	            break;
	        default:
	            bResult = super.onOptionsItemSelected(item);
	            break;
	        }
			return bResult;
	    }
	@Override
	public void onStart() 
	{
	    super.onStart();
	}
	@Override
	public void onStop() 
	{
	    super.onStop();
	}
	/**
	 * Stops any speech and releases the engine before the activity is torn down, so the engine
	 * does not outlive the screen.
	 */
	@Override
	public void onDestroy()
	{
		if (tts != null) {
	        tts.stop();
	        tts.shutdown();
	    }
		super.onDestroy();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onSaveInstanceState(Bundle bundle) 
	{
		super.onSaveInstanceState(bundle);	
	}
    
	/**
	 * Unlike the home arrow, back always closes the screen, even while the sign-up panel is
	 * showing.
	 */
	@Override
	public void onBackPressed()
	{

		finish();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * savedInstanceState is accepted but not read here. The login fields must be looked up before
	 * validateForm or onClickThisLogin can run.
	 */
	protected void loginSetup(Bundle savedInstanceState)
	{
		et_email = (EditText) findViewById(R.id.et_email);
		et_password = (EditText) findViewById(R.id.et_password);
		Button btnTerms = (Button) findViewById(R.id.btn_terms);
		btnTerms.setOnClickListener(termsButtonListener);
		/**Hides the soft keyboard*/
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_email.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
		// Only the password field submits on its IME action, so the email field's action just
		// moves on as usual.
		et_password.setOnEditorActionListener(thisLoginListener);
	}
	
	/**
	 * Nothing is sent unless all four sign-up fields pass; the password is hashed before it leaves
	 * this method, and only the nickname and email are sent in plain form.
	 */
	private void joinSubmit()
	{
		boolean isValid = validateSUForm();
		if (isValid)
		{
			String user = et_su_nickname.getText().toString();
			String email = et_su_email.getText().toString();
			String sha1Password = Utils.sha1Hash(et_su_password.getText().toString());
			sendJoinRequest(user, email, sha1Password); 
		}
	}
	
	/**
	 * email and the hash are final so that onPostExecute can pass them to handleSUResultString,
	 * which stores them only when the join succeeds.
	 */
	private void sendJoinRequest(String user, final String email, final String sha1Password)
	{
		// The nickname and email are URI-encoded so that characters such as '&' or '+' cannot
		// break the query; the hash is inserted as it is.
		final String url = String.format("%susername=%s&email=%s&password=%s", "https://api.example/Friendly/m/join?",  Uri.encode(user),  Uri.encode(email), sha1Password);
		
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				// A failed fetch leaves result null, and handleSUResultString treats null as code
				// 2001.
				String result = null;
				try
				{
					result=JSONfunctions.getStringfromURL(getApplicationContext(), url);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result)
			{
				handleSUResultString(LoginActivity.this, result, email, sha1Password);
			}
		}.execute();
	}
	
	/**
	 * Only the first failing field is flagged, email before password. The error text is copied
	 * into the content description and a focus event is sent so that a screen reader announces the
	 * problem.
	 */
	protected boolean validateForm()
	{
		boolean bResult = false;
		ValidationEngine ve = new Utils().validationEngine;
		ValidationResult vr_email = ve.emailIsValid(et_email.getText().toString());
		ValidationResult vr_pass = ve.passwordIsValid(et_password.getText().toString());

		if(!vr_email.getValid())
		{
			et_email.setError(vr_email.getMessage());
			et_email.setContentDescription(vr_email.getMessage());
			et_email.requestFocus();
		    et_email.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

		}
		else if(!vr_pass.getValid())
		{
			// Clears the email field's spoken error from an earlier attempt, since it now passes.
			et_email.setContentDescription(null);
			et_password.setError(vr_pass.getMessage());
			et_password.setContentDescription(vr_pass.getMessage());
			et_password.requestFocus();
		    et_password.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
		else
		{
			et_email.setContentDescription(null);
			et_password.setContentDescription(null);
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * Fields are checked in the order nickname, password, confirmation, email; every validator
	 * runs, but only the first failure is shown, and the descriptions of the fields before it are
	 * cleared.
	 */
	private boolean validateSUForm()
	{
		boolean bResult = false;
		ValidationEngine ve = new Utils().validationEngine;
		ValidationResult vr_user = ve.userNameIsValid(et_su_nickname.getText().toString());
		ValidationResult vr_pass = ve.passwordIsValid(et_su_password.getText().toString());
		// confirmIsValid receives both the password and the confirmation, so a mismatch is
		// reported on the confirmation field.
		ValidationResult vr_confirm = ve.confirmIsValid(et_su_password.getText().toString(), et_su_passwordConfirm.getText().toString());
		ValidationResult vr_email = ve.emailIsValid(et_su_email.getText().toString());

		if(!vr_user.getValid())
		{
			et_su_nickname.setError(vr_user.getMessage());
			et_su_nickname.setContentDescription(vr_user.getMessage());
			et_su_nickname.requestFocus();
		    et_su_nickname.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
		else if(!vr_pass.getValid())
		{
			et_su_nickname.setContentDescription(null);
			et_su_password.setError(vr_pass.getMessage());
			et_su_password.setContentDescription(vr_pass.getMessage());
			et_su_password.requestFocus();
			et_su_password.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
		else if(!vr_confirm.getValid())
		{
			et_su_nickname.setContentDescription(null);
			et_su_password.setContentDescription(null);
			et_su_passwordConfirm.setError(vr_confirm.getMessage());
			et_su_passwordConfirm.setContentDescription(vr_confirm.getMessage());
			et_su_passwordConfirm.requestFocus();
			et_su_passwordConfirm.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
		else if(!vr_email.getValid())
		{
			et_su_nickname.setContentDescription(null);
			et_su_password.setContentDescription(null);
			et_su_passwordConfirm.setContentDescription(null);
			et_su_email.setError(vr_email.getMessage());
			et_su_email.setContentDescription(vr_email.getMessage());
			et_su_email.requestFocus();
		    et_su_email.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
		else
		{
			et_su_nickname.setContentDescription(null);
			et_su_password.setContentDescription(null);
			et_su_passwordConfirm.setContentDescription(null);
			et_su_email.setContentDescription(null);
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * Builds a query suffix from fixed flags (mobile 1, tablet 0), an empty user and the
	 * Installation id. With version name V the URL gains
	 * "&referer=android_client-vV-m1-t0&version=V&user=&anon=" followed by the id.
	 */
	protected String appendClientInfo(Context context, String url) 
	{
		String user = "";
		String udid = Installation.id(context);
		String isMobile = "1";
		String isTablet = "0";
		String versionName = "0";
		PackageInfo packageInfo;
		try 
		{
			// If the package lookup fails, versionName stays "0" and the suffix is still built.
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		return String.format("%s&referer=android_client-v%s-m%s-t%s&version=%s&user=%s&anon=%s", url, versionName, isMobile, isTablet, versionName, user, udid);
	}
	
	/**
	 * After validation it hides the keyboard before sending, so the result dialog is not covered
	 * by the keyboard.
	 */
	private void onClickThisLogin()
	{
		boolean isValid = validateForm();
		if (isValid)
		{
			String email=et_email.getText().toString();
	
			String sha1Password = Utils.sha1Hash(et_password.getText().toString());
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
			sendLoginRequest(this, email, sha1Password); 
		}
	}

	/**
	 * Sends the login off the main thread; on success stores the email and password hash and
	 * closes this screen.
	 */
	protected void sendLoginRequest(final Context context, final String email, final String sha1Password)
	{
		// Only the email is URI-encoded; the hash goes into the query as it is.
		final String url = String.format("%semail=%s&password=%s", "https://api.example/Friendly/m/login?", Uri.encode(email), sha1Password);
		
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				String result = null;
				try
				{	
					result = JSONfunctions.getStringfromURL(getApplicationContext(), url);
				}
				catch(Exception e)
				{
					Log.e(TAG,"error get: login request",e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result)
			{
				// context is this activity, as passed by onClickThisLogin.
				boolean success = handleResultString(context, result); 
				if(success)
				{
					// Preferences are only written after a successful login; commit() writes them
					// at once, before the screen closes.
					SharedPreferences.Editor editor=preferences.edit();
					editor.putString("email", email);
					editor.putString("sha1_password", sha1Password);
					editor.commit();
					finish(); // logged in: close this screen
				}
			}
		}.execute();
	}

	/**
	 * A null response or one shorter than 5 characters is treated as failure with code 0. A
	 * response starting with exactly "Error" carries a code from index 8 on, for example "Error -
	 * 4001" yields 4001; a bare "Error" of 8 characters or less gives 0. Anything else counts as
	 * success.
	 */
	private boolean handleResultString(Context context, String strResponse)
	{
		boolean success = false;
		if ((strResponse == null) || (strResponse.length() < 5))
		{
			AlertHelper.handleError(LoginActivity.this, 0);
		}
		else
		{
			if(strResponse.substring(0, 5).matches("Error"))
			{
				// a bare "Error" (the request failed) has no code: the generic message
				Integer errorCode = strResponse.length() > 8 ? Integer.parseInt(strResponse.substring(8)) : 0;
				handleError(errorCode, context);
			}
			else
			{
				// The colon-separated fields go to User.saveUser in order; their meaning is
				// decided there.
				String[] attr = strResponse.split(":");
				User.saveUser(attr, context);
				success = true;
			}
		}
		return success;
	}
	/**
	 * Must run after setContentView. Only the email field, the last one on the panel, submits on
	 * its IME action.
	 */
	protected void signUpSetup()
	{
		Button btnJoin = (Button) findViewById(R.id.btn_join);
		btnJoin.setOnClickListener(joinButtonListener); 
		
		et_su_nickname = (EditText) findViewById(R.id.et_su_nickname);
		et_su_password = (EditText) findViewById(R.id.et_su_password);
		et_su_passwordConfirm = (EditText) findViewById(R.id.et_su_confirm);
		et_su_email = (EditText) findViewById(R.id.et_su_email);
		
		et_su_email.setOnEditorActionListener(signUpListener);
	}
	
	 /**
	  * Static so that any context can show it. Connect opens the system Wi-Fi settings through
	  * that context, and Cancel only closes the dialog.
	  */
	 public static void showNoConnectionDialog(final Context context) 
	 {
		 AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		 
		 //Setting Dialog Title
		 alertDialog.setTitle(R.string.no_connection_title);
		 //Setting Dialog Message
		 alertDialog.setMessage(context.getString(R.string.a_valid_internet_connection));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Connect",
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			}
		});	  

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				 
			}
		});
		//Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.logo_small);
		//Showing Alert Message
		alertDialog.show();
	 }
	 
	 /**
	  * Method to check if we have internet connection
	  */
	protected boolean haveInternet(Context ctx) 
	{
	  // No active network, or one that is not connected, counts as offline.
	  NetworkInfo info = ((ConnectivityManager) ctx
	                          .getSystemService(Context.CONNECTIVITY_SERVICE))
	                          .getActiveNetworkInfo();

	  if (info == null || !info.isConnected()) 
	  {
	      return false;
	  }
	  // Roaming connections are accepted: both paths return true.
	  if (info.isRoaming()) 
	  {
	      // here is the roaming option you can change it if you want to
	      // disable internet while roaming, just return false
	      return true;
	  }
	  return true;
	}
	
	/**
	 * Slider Method - displays two views (Frames) that slide
	 * @param pos
	 * @param dir
	 */
	protected void slide(int pos, AnimationFactory.FlipDirection dir)
	{
		if(pos == pager)// pos identifies the view to slide to
		{
			// RIGHT_LEFT goes back to the previous panel and LEFT_RIGHT goes forward; each sets
			// the matching animations before flipping.
			if(dir==AnimationFactory.FlipDirection.RIGHT_LEFT)//Is this a left or right slide type?
			{
				flipper.setInAnimation(slider.inFromLeftAnimation());
				flipper.setOutAnimation(slider.outToRightAnimation());
				flipper.showPrevious();
				// Keeps pager equal to the flipper's shown index; from SECOND_VIEW (1) this
				// returns to 0.
				pager--;
			}
			else
			{
				flipper.setInAnimation(slider.inFromRightAnimation());
				flipper.setOutAnimation(slider.outToLeftAnimation());
				flipper.showNext();
				pager++;
			}
		}
	}
	
	/**
	 * Same response rules as handleResultString, except that a null or short response maps to
	 * 2001, the "already registered" message. On success the user, email and hash are stored, and
	 * a confirm-email dialog is shown whose OK reopens this screen fresh.
	 */
	private void handleSUResultString(Context context, String strResponse, String email, String sha1Password)
	{
		String alertTitle;
		String alertBody;
		if ((strResponse == null) || (strResponse.length() < 5))
		{
			AlertHelper.handleError(this, 2001);
		}
		else
		{
			if(strResponse.substring(0, 5).matches("Error")) 
			{
				// a bare "Error" (the request failed) has no code: the generic message
				Integer errorCode = strResponse.length() > 8 ? Integer.parseInt(strResponse.substring(8)) : 0;
				handleError(errorCode, context);
			}
			else
			{
				String[] attr = strResponse.split(":");
				User.saveUser(attr, getApplicationContext());
				User.setSha1Password(getApplicationContext(), sha1Password);
				User.setEmail(getApplicationContext(), email);
				// Targets this same activity, so after OK the user gets a new login screen with
				// pager back at the login panel.
				final Intent intent = new Intent(this, LoginActivity.class);
				
				alertTitle = getApplicationContext().getResources().getString(R.string.confirm_email_title);
				alertBody = getApplicationContext().getResources().getString(R.string.confirm_email_content);
				
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				//Setting Dialog Title
				alertDialog.setTitle(alertTitle);
				//Setting Dialog Message
				alertDialog.setMessage(alertBody);
				
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						finish();
						startActivity(intent);
					}
				});
							
				alertDialog.setIcon(R.drawable.logo_small);
				
				alertDialog.show();	
			}
		}
	}
	
	/**
	 * Shows an alert for a server error code
	 */
	protected void handleError(int errorId, Context context)
	{
		// The title stays "Failed" unless a case replaces it. 3004 and 8099 show the same texts,
		// 8001 and unknown codes share the internal-error body, and 0 falls to the default.
		String alertTitle = "Failed";
		String alertBody; 
		switch (errorId)
		{
			case 8005:
			{
				alertBody = context.getString(R.string.error_the_email_address_entered_is_malformed_);
				break;
			}
			case 8002:
			{
				alertBody = context.getString(R.string.error_this_email_address_does_not_exist_on_ableroad);
				break;
			}
			case 3004:
			{
				alertTitle = context.getString(R.string.error_h_email_validation);
				alertBody = context.getString(R.string.error_there_was_a_problem_confirming_your_email_);
				break;
			}
			case 8001:
			{
				alertBody = context.getString(R.string.error_internal_error_please_try_again_later_);
				break;
			}
			case 4002:
			case 4004:
			{
				alertTitle = context.getString(R.string.error_h_log_in_failed);
				alertBody = context.getString(R.string.error_in_the_password_reset_place);
				break;
			}
			case 8099:
			{
				alertTitle = context.getString(R.string.error_h_email_validation);
				alertBody = context.getString(R.string.error_there_was_a_problem_confirming_your_email_);
				break;
			}
			case 2001:
			{
				alertTitle = context.getString(R.string.error_h_register_failed);
				alertBody = context.getString(R.string.error_this_email_address_is_currently_registered_with_us);
				break;
			}
			case 4000:
			case 4001:
			{
				alertTitle = context.getString(R.string.error_h_log_in_failed);
				alertBody = context.getString(R.string.error_username_or_password_mismatch_);
				break;
			}
			case 4003:
			{
				alertTitle = context.getString(R.string.error_h_log_in_failed);
				alertBody = context.getString(R.string.error_account_was_not_confirmed_by_email_yet_);
				break;
			}
			case 50:
			{
				alertTitle = context.getString(R.string.error_h_update_required);
				alertBody = context.getString(R.string.error_please_update_ableroad_and_get_all_the_latest_features_);
				break;
			}
			default:
			{
				alertBody = context.getString(R.string.error_internal_error_please_try_again_later_);
			}
		}
		// The dialog is built on this activity, not on the passed context, which is only used to
		// look up strings.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		//Setting Dialog Title
		alertDialog.setTitle(alertTitle);
		//Setting Dialog Message
		alertDialog.setMessage(alertBody);
		
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{			
			}
		});
		
		alertDialog.setIcon(R.drawable.logo_small);
		
		alertDialog.show();
	}
	/**
	 * Text to Speech engine
	 */
	@Override
	public void onInit(int status) {
		// If the engine fails or US English is unavailable, the failure is only logged and
		// speakOut will still call speak.
		if (status == TextToSpeech.SUCCESS) 
		{
	      int result = tts.setLanguage(Locale.US);
	      if (result == TextToSpeech.LANG_MISSING_DATA
	          || result == TextToSpeech.LANG_NOT_SUPPORTED) 
	      {
	        Log.e("TTS", "This Language is not supported");
	      }
	    } else {
	      Log.e("TTS", "Initilization Failed!");
	    }
	}
	/**
	 * this is the call command for text to speech 
	 * @param text the text to speak
	 */
	protected void speakOut(String text)
	{
		// Speech happens only while an accessibility service is enabled; QUEUE_FLUSH drops
		// anything still queued so that the newest message is spoken at once.
		AccessibilityManager am =
		        (AccessibilityManager) this.getSystemService(Context.ACCESSIBILITY_SERVICE);
		boolean isAccessabilityEnabled = am.isEnabled();
		if(isAccessabilityEnabled)
		{
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

}
