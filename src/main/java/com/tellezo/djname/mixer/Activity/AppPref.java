/*
 * Stores one boolean in the app's private SharedPreferences file. The disclosure screen sets it
 * when the user accepts, and IsTermsAccept reads it back, returning false until setTermsAccept has
 * run.
 */
package com.tellezo.djname.mixer.Activity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the first-run disclosure terms were accepted.
 */
public class AppPref {
    private static final String PREF_NAME = "com.tellezo.djname.mixer";
    private static final String TERMS_ACCEPT = "isTermsAccept";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean IsTermsAccept(Context context) {
        return getPref(context).getBoolean(TERMS_ACCEPT, false);
    }

    public static void setTermsAccept(Context context, boolean accept) {
        // apply() updates the in-memory value at once and writes it to disk in the background.
        getPref(context).edit().putBoolean(TERMS_ACCEPT, accept).apply();
    }
}
