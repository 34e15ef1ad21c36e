// Stand-in for the Google Mobile Ads SDK's MobileAds. No ad network here: initializing only keeps the app id.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
