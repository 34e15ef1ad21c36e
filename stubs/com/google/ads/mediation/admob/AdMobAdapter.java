// Stand-in for the AdMob mediation adapter class; the app only uses it as the key of an ad request's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
