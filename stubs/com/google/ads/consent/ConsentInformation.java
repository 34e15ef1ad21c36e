// Stand-in for the Google consent SDK's ConsentInformation. No consent server here: the status is kept
// on the device in SharedPreferences (starts UNKNOWN) and the user's location is unknown.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String KEY = "consent_status";
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ads_consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        // A new object per call, unlike the SDK's single shared instance; the status lives in the
        // preferences either way.
        return new ConsentInformation(context);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString(KEY, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY, status.name()).apply();
    }

    /** The location cannot be looked up here, so it is always unknown. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /** Answers with the stored status, posted through the main looper. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }
}
