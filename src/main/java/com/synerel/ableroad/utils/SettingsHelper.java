/*
 * Stores four on/off flags (mobility, sight, hearing, cognitive) as booleans in a private
 * SharedPreferences file. The static getters read a flag and treat a missing key as true, so every
 * flag reads as on until it is saved otherwise. The instance save methods write a flag with commit
 * and then call the registered SettingsChangeCallback. setCallBack must run before any save,
 * because the callback is called without a null check.
 */
package com.synerel.ableroad.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SettingsHelper {

    private static final String PREFS_NAME = "SavedAppPrefs";
    private static final String MOBILITY = "settings_mobility_on";
    private static final String SIGHT = "settings_sight_on";
    private static final String HEARING = "settings_hearing_on";
    private static final String COGNITIVE = "settings_cognitive_on";
    /**
     * Listener told after each save; it is set through setCallBack.
     */
    private SettingsChangeCallback mSettingsChangeCallback;

    public void setCallBack(SettingsChangeCallback mSettingsCb) {
        this.mSettingsChangeCallback = mSettingsCb;
    }

    public static Boolean getMobility(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The flag is read twice, once for the log line and once for the return value, both with
        // the same default of true.
        Log.i("Settings", "settings_mobility_on " + settings.getBoolean(MOBILITY, true));
        return settings.getBoolean(MOBILITY, true);
    }

    public static Boolean getSight(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Log.i("Settings", "settings_sight_on " + settings.getBoolean(SIGHT, true));
        return settings.getBoolean(SIGHT, true);
    }

    public static Boolean getHearing(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Log.i("Settings", "settings_hearing_on " + settings.getBoolean(HEARING, true));
        return settings.getBoolean(HEARING, true);
    }

    public static Boolean getCognitive(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Log.i("Settings", "settings_cognitive_on " + settings.getBoolean(COGNITIVE, true));
        return settings.getBoolean(COGNITIVE, true);
    }

    public void saveMobility(Context context, boolean enabled) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(MOBILITY, enabled);
        // commit is synchronous, so the new value is stored and visible to the static getters
        // before the callback runs.
        editor.commit();
        Log.i("Settings", "settings_mobility_on " + settings.getBoolean(MOBILITY, true));
        mSettingsChangeCallback.onSettingsChanged();
    }

    public void saveSight(Context context, boolean enabled) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SIGHT, enabled);
        editor.commit();
        Log.i("Settings", "settings_sight_on " + settings.getBoolean(SIGHT, true));
        mSettingsChangeCallback.onSettingsChanged();
    }

    public void saveHearing(Context context, boolean enabled) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(HEARING, enabled);
        editor.commit();
        Log.i("Settings", "settings_hearing_on " + settings.getBoolean(HEARING, true));
        mSettingsChangeCallback.onSettingsChanged();
    }

    public void saveCognitive(Context context, boolean enabled) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(COGNITIVE, enabled);
        editor.commit();
        Log.i("Settings", "settings_cognitive_on " + settings.getBoolean(COGNITIVE, true));
        mSettingsChangeCallback.onSettingsChanged();
    }

    /**
     * onSettingsChanged carries no detail of which flag changed, so a listener has to call the
     * getters to learn the new values.
     */
    public interface SettingsChangeCallback{
        public void onSettingsChanged();
    }
}
