/*
 * Static helpers that read or write one value in the app's default SharedPreferences, plus the
 * string keys callers pass in. Each setter opens an editor, puts one value and commits
 * synchronously, so the value is on disk when the call returns; the commit result is ignored.
 * Getters return a supplied placeholder, or a fixed default, when the key is absent.
 */
package com.mireria.utopicstandart.Database;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class SharedPreferencesControl {
    /**
     * Each key must be read with the getter for the type it was stored as; SharedPreferences
     * throws ClassCastException when the types differ.
     */
    public final static String PASSWORD = "PASSWORD";
    public final static String IS_THERE_PASSWORD = "IS_THERE_PASSWORD";
    public final static String LAST_CONNECTED_DEVICE = "LAST_CONNECTED_DEVICE";
    public final static String MAC_ID = "MAC_ID";
    public final static String LANGUAGE_ID = "LANGUAGE_ID";
    public final static String ENABLE_PASSWORD = "ENABLE_PASSWORD";
    public final static String FIRST_USE_APP = "FIRST_USE_APP";
    public final static String AUTO_CONNECTION = "AUTO_CONNECTION";
    public final static String FAVORITE_DEVICE_MAC_ID = "FAVORITE_DEVICE_MAC_ID";

    /**
     * Stores a boolean exactly as setDefaultsB does, so getDefaultPass and getDefaultsB read each
     * other's values.
     */
    public static void setDefaultPass(String name, boolean value, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public static void setDefaults(String name, String value, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public static void setDefaultsI(String name, int value, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public static void setDefaultsB(String name, boolean value, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name,value);
        editor.commit();
    }

    /**
     * Returns null when the key was never stored; the overload below lets the caller choose that
     * value.
     */
    public static String getDefaultS(String name, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(name, null);
    }

    public static String getDefaultS(String name, Context context, String placeHolder){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(name, placeHolder);
    }

    /**
     * Returns 0 when the key is absent, so a stored 0 cannot be told apart from no value.
     */
    public static int getDefaultsI(String name, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(name, 0);
    }

    public static boolean getDefaultsB(String name, Context context, boolean placeHolder){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(name, placeHolder);
    }

    public static boolean getDefaultPass(String name, Context context, boolean placeHolder){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(name, placeHolder);
    }
}
