/*
 * Tests the launch flow from the splash screen: a consent dialog on the first run, then the
 * disclosure screen, then StartActivity, with later runs going straight to StartActivity. Each
 * test builds the splash, advances the main looper through its timed steps, and builds the next
 * activity from the intent the previous one started. They also check that cancelling consent, or
 * leaving the splash, starts nothing, even after 15 simulated seconds.
 */
package com.tellezo.djname.mixer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.tellezo.djname.mixer.Activity.DjNameMixerDisclosurActivity;
import com.tellezo.djname.mixer.Activity.Splash_activity;
import com.tellezo.djname.mixer.Activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /** Starts the splash and runs its looper for the 3 s that follow the ad's failure. */
    private static Activity startSplash() {
        // Setup runs the activity through resume; the looper is then advanced so the splash's
        // delayed step runs.
        Activity splash = Robolectric.buildActivity(Splash_activity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return splash;
    }

    private static Activity open(Activity from, Class<? extends Activity> expected) {
        // Fails if nothing was started or a different screen was, before building the expected
        // screen from that intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void firstRunAsksConsentThenDisclosureThenHome_secondRunGoesHome() {
        Activity splash = startSplash();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // The splash waits for an answer before moving on.
        assertNull("the splash waits for the choice", shadowOf(splash).getNextStartedActivity());

        // Choosing non-personalized and confirming sets AdConstants.npaflag; the looper then runs
        // the delay before the splash moves on.
        consent.findViewById(R.id.radioNonPersonalized).performClick();
        consent.findViewById(R.id.btnOk).performClick();
        assertTrue(AdConstants.npaflag);
        shadowOf(getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        Activity disclosure = open(splash, DjNameMixerDisclosurActivity.class);
        disclosure.findViewById(R.id.txtPrivacy).performClick();
        // Each link starts a view intent whose data is the disclosure's own URI constant.
        assertEquals(DjNameMixerDisclosurActivity.strPrivacyUri, shadowOf(disclosure).getNextStartedActivity().getDataString());
        disclosure.findViewById(R.id.txtTerms).performClick();
        assertEquals(DjNameMixerDisclosurActivity.strTermsUri, shadowOf(disclosure).getNextStartedActivity().getDataString());
        // Accepting closes the disclosure screen and opens StartActivity.
        disclosure.findViewById(R.id.btnAccept).performClick();
        assertTrue(disclosure.isFinishing());
        open(disclosure, StartActivity.class);

        Activity again = startSplash();
        // The consent answer has been kept, so no new dialog is shown and the latest dialog is
        // still the first one.
        assertSame("no second consent dialog", consent, ShadowDialog.getLatestDialog());
        open(again, StartActivity.class);
    }

    @Test
    public void cancellingConsentClosesTheApp() {
        Activity splash = startSplash();
        // Cancel closes the splash; 15 seconds are then run to show that no delayed step starts a
        // screen afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertTrue(splash.isFinishing());
        shadowOf(getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void splashThatHasMovedOnOrWasLeftStartsNothingMore() {
        // A stored answer lets the splash move on without a dialog, so one screen is started.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
        Splash_activity splash = (Splash_activity) startSplash();
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        // A consent answer that arrives after the splash has moved on must not start a second
        // screen.
        splash.afternpa(); // the consent answer, late
        shadowOf(getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Back is pressed and the splash destroyed before its delay runs out, so the timed step
        // must start nothing.
        ActivityController<Splash_activity> left = Robolectric.buildActivity(Splash_activity.class).setup();
        shadowOf(getMainLooper()).idle();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
