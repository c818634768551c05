/*
 * Stores the signed-in user's profile in the app's default SharedPreferences under fixed keys
 * shared by every method here. The static setters write those keys, the constructor takes a
 * one-time snapshot of them, and logout overwrites them with empty values and USER_NONE. Login
 * state is derived only from the stored "utype" value.
 */
package com.synerel.ableroad.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.facebook.internal.SessionTracker;
import com.facebook.model.GraphUser;

public class User {
	/**
	 * Values stored under "utype"; USER_NONE is also the default when the key is absent, so a
	 * fresh install reads as logged out.
	 */
	public static final int USER_NONE = 0;
	public static final int USER_AR = 1;
	public static final int USER_FB = 2;
	
	
	private int type;
	private String uid;
	private String nameFirst;
	private String nameLast;
	private String username;
	private String password;
	private String sessionToken;
	private String profilePictureUrl;
	private String email;
	
	
	/**
	 * Reads userParams[0] as the token, [1] as first name, [2] as last name, [3] as uid and [5] as
	 * username; [4] is not read, but the array needs at least six entries or indexing throws. The
	 * picture URL is built from the uid when it is non-empty, otherwise a fixed default image is
	 * stored.
	 */
	public static void setARUser(Context ctx, String[] userParams){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor edit = preferences.edit();
		
		edit.putString("token", userParams[0]);
		edit.putString("uid", userParams[3]);
		edit.putString("uname", userParams[5]);
		edit.putString("ufirstname", userParams[1]);
		edit.putString("ulastname", userParams[2]);
		edit.putInt("utype", USER_AR);
		if(userParams[3].length() >0)
			edit.putString("uprofilepic", "http://app.example/images/uph/"+ userParams[3] +".jpg"); //PREF_KEY
		else
			edit.putString("uprofilepic", "https://app.example/images/nouser.jpg");
		// commit writes synchronously; its boolean result is not checked.
		edit.commit();
	}
	
	
	/**
	 * The profile picture URL is derived from the Facebook user id, and the stored token is set to
	 * "" for this user type.
	 */
	public static void setFBUser(Context ctx, GraphUser fbuser){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor edit = preferences.edit();
		edit.putString("uid", fbuser.getId()); //PREF_KEY
		edit.putString("uname", fbuser.getUsername()); //PREF_KEY
		edit.putString("ufirstname", fbuser.getFirstName()); //PREF_KEY
		edit.putString("ulastname", fbuser.getLastName()); //PREF_KEY
		edit.putString("uprofilepic", "https://graph.facebook.com/"+fbuser.getId()+"/picture"); //PREF_KEY
		edit.putInt("utype", USER_FB);
		edit.putString("token", "");
		edit.commit();
	}
	
	/**
	 * Snapshot only: later preference writes are not reflected in an existing instance, and
	 * missing keys read as "" or USER_NONE.
	 */
	public User(Context ctx){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		type = preferences.getInt("utype", USER_NONE);
		uid = preferences.getString("uid", "");
		nameFirst = preferences.getString("ufirstname", "");
		nameLast = preferences.getString("ulastname", "");
		username = preferences.getString("uname", "");
		password = preferences.getString("sha1_password", "");
		sessionToken = preferences.getString("token", "");
		profilePictureUrl = preferences.getString("uprofilepic", "");
		email = preferences.getString("email", "");
	}
	
	
	/**
	 * For a Facebook user the currently open session, if any, is closed and its token information
	 * cleared before the stored keys are blanked.
	 */
	public static void logout(Context ctx){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		int currentType = preferences.getInt("utype", User.USER_NONE);
		if(currentType == User.USER_FB){
			SessionTracker sessionTracker = new SessionTracker(ctx, null, Session.getActiveSession(), false);
			//pick up the valid session:
			Session session = sessionTracker.getOpenSession();
			if (session != null) {
			  session.closeAndClearTokenInformation();
			}
		}
		// Keys are overwritten with "" rather than removed, which the constructor reads the same
		// way as absent keys.
		Editor edit = preferences.edit();
		edit.putString("uid", ""); //PREF_KEY
		edit.putString("uname", ""); //PREF_KEY
		edit.putString("ufirstname", ""); //PREF_KEY
		edit.putString("ulastname", ""); //PREF_KEY
		edit.putString("uprofilepic", ""); //PREF_KEY
		edit.putInt("utype", USER_NONE);
		edit.putString("email", "");
		edit.putString("token", "");
		edit.putString("sha1_password", "");
		edit.commit();
	}
	
	/**
	 * Each of these single-key setters leaves "utype" unchanged, so they do not change isLoggedIn.
	 */
	public static void setToken(Context ctx, String token){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor edit = preferences.edit();
		edit.putString("token", token);
		edit.commit();
	}
	
	public static void setSha1Password(Context ctx,String sha1_password){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor edit = preferences.edit();
		edit.putString("sha1_password", sha1_password);
		edit.commit();
	}
	
	public static void setEmail(Context ctx, String email){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor edit = preferences.edit();
		edit.putString("email", email);
		edit.commit();
	}
	
	
	public static boolean isLoggedIn(Context ctx){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Only "utype" is checked; uid and token are not looked at.
		return (preferences.getInt("utype", User.USER_NONE) != User.USER_NONE);
	}
	


	public int getType() {
		return type;
	}

	public String getUid() {
		return uid;
	}

	public String getUserName() {
		return username;
	}

	public String getFirstName() {
		return nameFirst;
	}

	public String getLastName() {
		return nameLast;
	}

	public String getSessionToken() {
		return sessionToken;
	}


	public String getPassword() {
		return password;
	}


	public String getProfilePicture() {
		return profilePictureUrl;
	}
	
	/**
	 * Same layout as setARUser, but it always builds the per-uid picture URL, even for an empty uid.
	 */
	public static void saveUser(String[] userParams, Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = preferences.edit();
		edit.putString("token", userParams[0]);
		edit.putString("uid", userParams[3]);
		edit.putString("uname", userParams[5]);
		edit.putString("ufirstname", userParams[1]);
		edit.putString("ulastname", userParams[2]);
		edit.putInt("utype", USER_AR);
		edit.putString("uprofilepic", "http://app.example/images/uph/"+ userParams[3] +".jpg");
		edit.commit();
	}


	public String getEmail() {
		return email;
	}


	
}
