/*
 * Holds state for the whole app process. onCreate stores a static instance and a SettingsHelper,
 * then starts an ARLocationListener whose callbacks keep the static latitude and longitude up to
 * date. It also opens Facebook sessions, checks the saved login in default shared preferences, and
 * builds OK-only and location-failure alert dialogs for any screen. Callers reach the helpers
 * through static accessors, so those return null until onCreate has run.
 */
package com.synerel.ableroad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.synerel.ableroad.classes.User;
import com.synerel.ableroad.utils.ARLocationListener;
import com.synerel.ableroad.utils.SettingsHelper;

import java.util.Date;

public class AbleRoadApplication extends Application {

	private static final String TAG = "AbleRoadApplication";
	private static final boolean D = true;

	private static AbleRoadApplication instance;

	public static final boolean IS_PLAYSTORE = false;
	private static SettingsHelper mSettingsHelper;

	/**
	 * Shows the access token as a toast whenever a session it is attached to becomes open.
	 */
	protected Session.StatusCallback statusCallback = new SessionStatusCallback();
	private String token;
	private Session session;
	private ARLocationListener aRLocationListener;

	public ARLocationListener getLocationListener(){
		return aRLocationListener;
	}

	public static SettingsHelper getSettingsHelper() {
		return mSettingsHelper;
	}

	public static AbleRoadApplication getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so getInstance works for code that runs later in startup.
		instance = this;
		mSettingsHelper = new SettingsHelper();

		aRLocationListener = new ARLocationListener(getApplicationContext());
		// Only new locations are used. State changes are ignored.
		aRLocationListener.setLocationCallBacks(new ARLocationListener.LocationCallBacks() {
			@Override
			public void addLocation(Location location, boolean isFresh, ARLocationListener.LocationState locationState) {
				updateLocation(location);
			}

			@Override
			public void onLocationStateChanged(ARLocationListener.LocationState locationState) {
			}
		});
		// Listening starts with the application and stops only in onTerminate.
		aRLocationListener.startListening(getApplicationContext());
	}


	private static String formatTimestamp(long timestamp) {
		// Gives hour, minute, second and millisecond of the local time, for example
		// "13:05:07.042".
		return String.format("%1$tH:%1$tM:%1$tS.%1$tL", new Date(timestamp));
	}

	private void updateLocation(Location location){
		// Only fresh fixes are kept. A latitude of exactly 0 is treated as no fix, so the previous
		// coordinates stay.
		if (ARLocationListener.isFresh(location)) {
			if (location.getLatitude() != 0) {
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
			}
		}
	}

	/**
	 * Both start at 0.0 and stay there until the first fresh fix arrives.
	 */
	protected static double mLatitude,mLongitude;
	public static double getLatitude(){return mLatitude;}
	public static double getLongitude(){return mLongitude;}

	@Override
	public void onTerminate() {
		super.onTerminate();
		aRLocationListener.stopListening();
	}
	/**
	 * Returns the access token only when an active session is already open. Otherwise it returns
	 * an empty string, and any opening happens later through statusCallback.
	 */
	public static String openFbSession(Activity activity, Session.StatusCallback statusCallback){
		String facebookToken = "";
		Session s = Session.getActiveSession();
		// A new session is created and made active, but not opened on this call.
		if(s==null){
			s = new Session(activity);
			Session.setActiveSession(s);
		} else {

			if(s.isOpened()){
				facebookToken = s.getAccessToken();

			} else {
				// Only a closed session gets here, since open ones were handled above. It is
				// reopened with the login UI allowed.
				if(s.isOpened() || s.isClosed()){
					Session.openActiveSession(activity, true, statusCallback);
				} else {
					//Not logged in
					s.openForRead(new Session.OpenRequest(activity)
					.setCallback(statusCallback));

				}
			}
		}

		return facebookToken;
	}
	protected class SessionStatusCallback implements Session.StatusCallback {


		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (session.isOpened()) {

				String fbToken = session.getAccessToken();
				Toast.makeText(getApplicationContext(), fbToken, Toast.LENGTH_LONG).show();

			}
		}
	}

	/**
	 * True only when the saved account type has its required fields. An AbleRoad user needs name,
	 * password hash and email. A Facebook user needs only the name. Any other type, including
	 * USER_NONE, is false.
	 */
	protected boolean checkIfIsLoggedin(){
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		String uname = preferences.getString("uname", "");
		String upwd = preferences.getString("sha1_password", "");
		String iEmail = preferences.getString("email", "");
		//Allow account type
		int utype = preferences.getInt("utype", User.USER_NONE);

		boolean isInvalidLastLogin = true;

		if(utype==User.USER_AR){
			// matches("") is true only for an empty string, so each check rejects blank values.
			if(uname!=null && upwd!=null && iEmail!=null &&	(!uname.matches("")) && (!upwd.matches("")) && (!iEmail.matches(""))){
				//All the parameters are fine for a Default User
				isInvalidLastLogin = false;
			}
		}else if(utype==User.USER_FB){
			if(uname!=null && (!uname.matches(""))){
				//All the parameters are fine for a Facebook User
				isInvalidLastLogin = false;
			}
		}


		if(isInvalidLastLogin==false){
			return true;
		}

		return false;
	}

	/**
	 * header and content are string resource ids. The OK button does nothing extra, because the
	 * dialog closes itself when a button is pressed.
	 */
	public static void showAlert(Context ctx,int header,int content)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();

		alertDialog.setTitle(header);

		alertDialog.setMessage(ctx.getString(content));

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {



			}
		});

		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.show();
	}

	/**
	 * Same as above, but the message is given as literal text.
	 */
	public static void showAlert(Context ctx,int header,String content)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();

		alertDialog.setTitle(header);

		alertDialog.setMessage(content);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.show();
	}
	/**
	 * Both title and message are given as literal text.
	 */
	public static void showAlert(Context ctx,String header,String content)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();

		alertDialog.setTitle(header);

		alertDialog.setMessage(content);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.show();
	}
	
	/**
	 * ctx must be an Activity, because "App Settings" casts it to start SettingsActivity for a
	 * result with request code 22. Cancel just closes the dialog.
	 */
	public static void showLocationNotFoundDialog(final Context ctx){
		final AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();

		alertDialog.setTitle(R.string.location_not_available);

		alertDialog.setMessage(ctx.getString(R.string.unable_to_find_your_location));

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"App Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent appSettingActivity = new Intent(ctx, SettingsActivity.class);
				((Activity) ctx).startActivityForResult(appSettingActivity,22);
			}
		});
		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.show();
	}
	
	
}
