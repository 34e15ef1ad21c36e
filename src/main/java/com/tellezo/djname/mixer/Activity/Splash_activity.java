/*
 * Shows a full-screen splash, works out ad consent, loads an interstitial ad and then opens the
 * start screen or the disclosure screen, depending on whether the terms were accepted. onCreate
 * starts a 15-second timeout and the consent request. The consent result either sets
 * AdConstants.npaflag and calls afternpa to load the ad, or shows the personalize dialog when the
 * status is unknown. The Ad_Show flag is shared by the timeout, the ad callbacks and the failure
 * runnable. GoToMainScreen and the ad-show path clear it, so callbacks that arrive later do not
 * start the next screen a second time.
 */
package com.tellezo.djname.mixer.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.tellezo.djname.mixer.AdConstants;
import com.tellezo.djname.mixer.R;
import com.tellezo.djname.mixer.TwoButtonDialogListener;

import java.lang.ref.WeakReference;

public class Splash_activity extends AppCompatActivity {

    /**
     * Navigation gate: while true, the timeout and load-failure runnables may leave the splash. It
     * is cleared when the ad is shown, when the screen is left, when consent is unknown or when
     * the splash is destroyed.
     */
    boolean Ad_Show = true;
    Context context;
    Splash_activity splash_activity;
    /**
     * Used only to check that the activity still exists and is not finishing before the consent
     * dialog is shown from the async consent callback.
     */
    private WeakReference<Splash_activity> splash_activityWeakReference;
    private InterstitialAd interstitialAd;

    public Splash_activity() {
        // Runs on every new splash instance, so the shared isAdShown flag starts false each time
        // the app enters through here.
        AdConstants.isAdShown = false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_activity);

        context = this;
        MobileAds.initialize(context, getString(R.string.strAdmobAppId));
        splash_activity = this;
        splash_activityWeakReference = new WeakReference<Splash_activity>(splash_activity);

        // Fallback exit if no ad ever shows. When it fires after 15 s it navigates only if the
        // gate is still open, so it stays idle while an ad is on screen or while the
        // unknown-consent dialog is waiting.
        new Handler().postDelayed(new SplashTimeoutRunnable(), 15*1000);

        fornpa();

    }

    class SplashTimeoutRunnable implements Runnable {
        @Override
        public void run() {
                if (Ad_Show)
                {
                    GoToMainScreen();
                }
            }
        }
    /**
     * DisplayCallback for Interstitial ad
     */
    class InterstitialListener extends AdListener {
        @Override
        public void onAdLoaded() {

            // The gate is cleared before show(), so the pending timeout cannot open the next
            // screen underneath the ad; onAdClosed does the navigation instead.
            if (interstitialAd.isLoaded()&& Ad_Show) {

                Ad_Show = false;

                try {
                    interstitialAd.show();

                } catch (Exception e) {
                    // If showing throws, the user goes straight on, because the gate is already
                    // closed and the timeout would no longer move them.
                    GoToMainScreen();
                }

            }
        }

        /**
         * A failed load still leaves the user on the splash for 3 more seconds. The runnable
         * navigates only if nothing else has closed the gate in the meantime.
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Called when an ad request failed.
            new Handler().postDelayed(new FailedLoadRunnable(), 3 * 1000);


        }
        class FailedLoadRunnable implements Runnable{
            @Override
            public void run() {
                if (Ad_Show)
                {
                    GoToMainScreen();
                }
            }
        }

        @Override
        public void onAdOpened() {
            // Code to be executed when the ad is displayed.
            super.onAdOpened();

        }

        /**
         * No gate check is needed: this runs only after the ad was shown, which already closed the
         * gate.
         */
        @Override
        public void onAdClosed() {
            // Code to be executed when the interstitial ad is closed.
            GoToMainScreen();

        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }


    }

    @Override
    protected void onDestroy() {
        // Leaving the splash (e.g. with back) closes the gate, so the pending timeout and failure
        // runnables do not start the next screen afterwards.
        Ad_Show = false;
        super.onDestroy();
    }

    private void GoToMainScreen() {
        try {
            // Closing the gate first keeps any later timeout or failure runnable from starting a
            // second copy of the next screen.
            Ad_Show = false;

            if (AppPref.IsTermsAccept(context))
                startActivity(new Intent(Splash_activity.this, StartActivity.class));
            else
                startActivity(new Intent(Splash_activity.this, DjNameMixerDisclosurActivity.class));

            // Removes the splash from the back stack, so back from the next screen does not return
            // here.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fornpa() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.requestConsentInfoUpdate(AdConstants.publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.

                Log.d("consentStatus",consentStatus.toString());
                Log.d("conse",ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()+"");
                if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.PERSONALIZED) {
                        AdConstants.npaflag=false;
                        afternpa();
                    }
                    if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
                        AdConstants.npaflag=true;
                        afternpa();
                    }
                    if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.UNKNOWN) {
                        // With unknown consent no ad loads until the dialog is answered, so the
                        // gate is closed to keep the 15 s timeout from leaving while the dialog is
                        // up.
                        Ad_Show=false;

                        try {
                            if (splash_activityWeakReference.get() != null && !splash_activityWeakReference.get().isFinishing()) {
                                showDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AdConstants.npaflag=false;
                    afternpa();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {  // User's consent status failed to update

                // If consent info cannot be fetched, AdConstants.setnpa sets the flag from this
                // context, and the ad is loaded anyway.
                AdConstants.setnpa(Splash_activity.this);
                afternpa();


            }
        });
    }

    public void afternpa() {
        try {
            AdRequest adRequest;
            if (AdConstants.npaflag)
            {
            Log.d("NPA",""+AdConstants.npaflag);
                Bundle extras = new Bundle();
                // The "npa"="1" extra is how AdMob is asked for non-personalized ads; without it
                // the request is a plain personalized one.
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
            else
            {
                Log.d("NPA",""+AdConstants.npaflag);
                adRequest = new AdRequest.Builder().build();
            }
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(AdConstants.AD_Full);
            interstitialAd.loadAd(adRequest);
            // Reopens the gate, which the unknown-consent path had closed, so the load callback
            // may show the ad; a splash that has already moved on keeps it closed.
            Ad_Show = !isFinishing();
            interstitialAd.setAdListener(new InterstitialListener());
        } catch (Exception e) {
            // Any failure while building or loading the request sends the user straight on rather
            // than waiting for the timeout.
            GoToMainScreen();
        }
    }


    private void showDialog() {
        // Cancel closes the splash without opening another screen. OK stores the chosen status,
        // lets setnpa derive the flag from it, and then loads the ad.
        AdConstants.showPersonalizeDialog(true, Splash_activity.this, getString(R.string.app_name), getString(R.string.app_description1),getString(R.string.app_description2),getString(R.string.app_description3), new TwoButtonDialogListener() {
            @Override
            public void onCancel() {
                finish();

            }

            @Override
            public void onOk(boolean isAdsPersonalized) {
                if (isAdsPersonalized) {
                    ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
                } else {
                    ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                }
                AdConstants.setnpa(Splash_activity.this);
                afternpa();
            }
        });

    }
}
