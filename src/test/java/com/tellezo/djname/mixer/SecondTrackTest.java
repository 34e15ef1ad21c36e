/*
 * Robolectric tests for the mixer's second track, taken from text to speech (list row 1) or the
 * microphone (list row 3), either plain or echoed. Each test starts a fresh MainActivity, opens
 * its second-track list through tapRow and builds whatever activity the tapped row started from
 * that intent. The test supplies what the shadows leave out: engine writes real audio and reports
 * the utterance done, and record feeds a sine wave to ShadowAudioRecord. MainActivity and Const
 * keep their state in static fields shared by every screen and test, so setUp resets them first.
 * Echoed output is checked by running ffmpeg on the plain file with the expected filter and
 * comparing md5 hashes of the decoded audio.
 */
package com.tellezo.djname.mixer;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellezo.djname.mixer.Activity.Echo_Activity;
import com.tellezo.djname.mixer.Activity.MainActivity;
import com.tellezo.djname.mixer.Activity.RecordedAudio_Activity;
import com.tellezo.djname.mixer.Activity.TextToSpeech_Activity;
import com.tellezo.djname.mixer.audiomerger.CDialog;
import com.tellezo.djname.mixer.audiomerger.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.LockSupport;

import cafe.adriel.androidaudiorecorder.AudioRecorderActivity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mixer's second track from text to speech and from the microphone, echoed by the real ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class SecondTrackTest {
    /** The engine's callbacks are the test's to give, after it has put real audio into the file. */
    private static final String TTS_WAIT = "robolectric.enableShadowTtsSynthesisToFileCallbackSuppression";
    /**
     * Built anew in each setUp; tapRow opens its list, and record hands the recorder's result back
     * to it.
     */
    private ActivityController<MainActivity> main;
    /**
     * App folder under external storage, with a trailing slash, from which every expected output
     * path is built.
     */
    private String dir;

    @Before
    public void setUp() {
        // Set before any TextToSpeech_Activity is built, and cleared in tearDown so it does not
        // carry over to other test classes in the same JVM.
        System.setProperty(TTS_WAIT, "true");
        // A loading dialog left by a failed test would belong to a dead window.
        ReflectionHelpers.setStaticField(CDialog.class, "progressDialog", null);
        // These are static, so a path set by one test would still be there for the next, and the
        // tests that assert null would fail.
        MainActivity.music2Path = null;
        MainActivity.music2FileName = null;
        // Left over from an earlier visit: rows 1 and 3 must put the defaults back.
        Const.inGain = "0.9";
        Const.delays = "1900";
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        dir = Environment.getExternalStorageDirectory() + "/DJ Name Mixer/";
    }

    @After
    public void tearDown() {
        System.clearProperty(TTS_WAIT);
    }

    @Test
    public void textToSpeechBecomesSecondTrack_plainOrWithPickedEcho() throws Exception {
        // The progress values map to a tenth: 15 gives a speech rate of 1.5 and 5 gives a pitch of
        // 0.5.
        TextToSpeech_Activity plain = openTts("Hello DJ").get();
        ((SeekBar) plain.findViewById(R.id.speechRateSB)).setProgress(15);
        ((SeekBar) plain.findViewById(R.id.pitchSB)).setProgress(5);
        assertEquals(1.5f, TextToSpeech_Activity.speechRate, 0);
        assertEquals(0.5f, TextToSpeech_Activity.pitch, 0);
        // Echo starts switched on, so this click turns it off and hides the echo settings, giving
        // plain synthesis.
        plain.findViewById(R.id.echoswitch).performClick();
        assertEquals(View.GONE, plain.findViewById(R.id.echoParams).getVisibility());
        plain.findViewById(R.id.speakbtn).performClick();
        assertEquals("Hello DJ", tts(plain).getLastSpokenText());
        // Next requests synthesis to a file; only after engine has written audio and sent onDone
        // does the activity store the path and finish.
        plain.findViewById(R.id.nextTV).performClick();
        engine(plain);
        assertTrue(plain.isFinishing());
        String spoken = dir + ".TextToSpeech/SpeechAudio.mp3";
        assertEquals(spoken, MainActivity.music2Path);
        assertEquals("SpeechAudio.mp3", MainActivity.music2FileName);

        // A fresh screen has echo switched on again, as the visible echoParams shows.
        ActivityController<TextToSpeech_Activity> c = openTts("Hello DJ");
        TextToSpeech_Activity a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.echoParams).getVisibility());
        // The delay rows step by 10 ms: row 90 gives 1000, and likewise row 180 gives 1900 and row
        // 1 gives 110. Pause and resume make the screen show the stored value again.
        row(echoList(c, R.id.delay_rel), 90).performClick();
        c.pause().resume();
        assertEquals("1000", text(a, R.id.delay_tv));
        String echo = dir + ".TextToSpeech/EchoTextToSpeech.mp3";
        // Registered before Speak, because the player is given the echo file path, which ffmpeg
        // writes in the background.
        willPlay(echo);
        a.findViewById(R.id.speakbtn).performClick();
        engine(a);
        assertPlays(a, echo);

        a.findViewById(R.id.nextTV).performClick();
        engine(a);
        // The echo runs in the background, so the test waits until it finishes and the activity
        // closes itself.
        MediaFixtures.idleUntil(a::isFinishing);
        assertEquals(echo, MainActivity.music2Path);
        // The in-gain is 0.6, not the 0.9 left by setUp, because opening the screen restored the
        // defaults; the delay is the 1000 picked above.
        assertEchoOf(spoken, "aecho=0.6:0.6:1000:0.5", echo);
        // Pause and resume make the mixer redraw its second-track label from the static file name.
        main.pause().resume();
        assertEquals("EchoTextToSpeech.mp3", text(main.get(), R.id.music2));
    }

    @Test
    public void blankTextIsRefused() {
        // Whitespace and a newline only, which both buttons must treat as empty.
        TextToSpeech_Activity a = openTts("  \n ").get();
        EditText field = a.findViewById(R.id.speech_text);
        for (int button : new int[]{R.id.nextTV, R.id.speakbtn}) {
            // Cleared before each click, so the assert sees the error set by this button and not
            // one left by the other.
            field.setError(null);
            a.findViewById(button).performClick();
            assertEquals(a.getString(R.string.error_text), String.valueOf(field.getError()));
        }
        // Neither button got as far as asking the engine to synthesize.
        assertNull(tts(a).getLastSynthesizeToFile());
        assertFalse(a.isFinishing());
        assertNull(MainActivity.music2Path);
    }

    @Test
    public void failedSynthesisClosesTheLoadingDialog() {
        TextToSpeech_Activity a = openTts("Hello DJ").get();
        a.findViewById(R.id.nextTV).performClick();
        // The loading dialog shows while the engine is working on the file.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // An error callback must dismiss the dialog and leave the screen open, without choosing a
        // track.
        tts(a).getUtteranceProgressListener().onError("utteranceId");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void echoSettingIsTickedStoredAndShownBack_backResetsIt() {
        ActivityController<TextToSpeech_Activity> c = openTts("x");
        RecyclerView gains = echoList(c, R.id.ingain_rel);
        // Nine gain rows; row 2 reads "0.3". On opening, row 5 is ticked rather than the 0.9 that
        // setUp stored.
        assertEquals(9, gains.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(gains, 5).findViewById(R.id.ticked).getVisibility());
        View pick = row(gains, 2);
        assertEquals("0.3", text(pick, R.id.pretv));
        assertEquals(View.GONE, pick.findViewById(R.id.ticked).getVisibility());
        pick.performClick();
        assertEquals("0.3", Const.inGain);
        // Pause and resume re-read Const.inGain into the settings row.
        c.pause().resume();
        assertEquals("0.3", text(c.get(), R.id.ingain_tv));

        RecyclerView delays = echoList(c, R.id.delay_rel);
        // 181 delay rows at 10 ms steps end at 1900. Row 1 (110) is ticked because the defaults
        // were restored on opening.
        assertEquals(181, delays.getAdapter().getItemCount());
        assertEquals("1900", text(row(delays, 180), R.id.pretv));
        assertEquals(View.VISIBLE, row(delays, 1).findViewById(R.id.ticked).getVisibility());

        // A second track is set here only so the assert can show that Back clears it.
        MainActivity.music2Path = dir + "picked.mp3";
        c.get().findViewById(R.id.back).performClick();
        assertTrue(c.get().isFinishing());
        // Back puts the in-gain default 0.6 back in place of the picked 0.3 and also removes the
        // second track.
        assertEquals("0.6", Const.inGain);
        assertNull(MainActivity.music2Path);
    }

    @Test
    public void recordingBecomesSecondTrack_rawOrEchoed() throws Exception {
        assertEquals(Activity.RESULT_OK, record(true));
        String raw = dir + ".Recordings/RecordedAudio.mp3";
        assertEquals(raw, MainActivity.music2Path);
        assertEquals("RecordedAudio.mp3", text(main.get(), R.id.music2));
        // On a successful recording, MainActivity opens the recording screen with the file path as
        // the "path" extra.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(raw, open.getStringExtra("path"));
        assertTrue(MediaFixtures.register(raw) > 0);

        RecordedAudio_Activity plain = Robolectric.buildActivity(RecordedAudio_Activity.class, open).setup().get();
        assertEquals("RecordedAudio.mp3", text(plain, R.id.audioName));
        // Echo off, so Next keeps the raw recording as the second track.
        plain.findViewById(R.id.echoswitch).performClick();
        plain.findViewById(R.id.nextTV).performClick();
        assertTrue(plain.isFinishing());
        assertEquals(raw, MainActivity.music2Path);

        // A new screen has echo on again; pressing Play first makes the echoed file from the raw
        // one, then plays it.
        RecordedAudio_Activity a = Robolectric.buildActivity(RecordedAudio_Activity.class, open).setup().get();
        String echo = dir + ".Recordings/EchoAudio.mp3";
        willPlay(echo);
        a.findViewById(R.id.playbtn).performClick();
        assertPlays(a, echo);
        a.findViewById(R.id.nextTV).performClick();
        MediaFixtures.idleUntil(a::isFinishing);
        assertEquals(echo, MainActivity.music2Path);
        // The delay is 110 here, row 1's default, unlike the 1000 picked in the text-to-speech
        // test.
        assertEchoOf(raw, "aecho=0.6:0.6:110:0.5", echo);

        Activity left = Robolectric.buildActivity(RecordedAudio_Activity.class, open).setup().get();
        // Changed only so the assert can show that Back restores the default decay of 0.5.
        Const.decays = "0.2";
        left.onBackPressed();
        assertEquals("0.5", Const.decays);
        assertNull(MainActivity.music2Path);
    }

    @Test
    public void cancelledRecordingLeavesNoSecondTrack() throws Exception {
        // Backing out of the recorder returns RESULT_CANCELED, which the mixer reports with a
        // toast.
        assertEquals(Activity.RESULT_CANCELED, record(false));
        assertEquals("No audio is recorded.", ShadowToast.getTextOfLatestToast());
        assertNull(MainActivity.music2Path);
        // After a cancelled recording, no recording screen is opened.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** Opens the mixer's second-track list, taps row i and returns what that row started. */
    private Intent tapRow(int i) {
        // The second-track row opens the list; the row view has to be laid out before it can be
        // clicked.
        main.get().findViewById(R.id.music2Lay).performClick();
        row(main.get().findViewById(R.id.musiclistRecyclerView), i).performClick();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private ActivityController<TextToSpeech_Activity> openTts(String text) {
        // Row 1 starts the text-to-speech screen; the text is typed after setup, as a user would
        // do once the screen is showing.
        ActivityController<TextToSpeech_Activity> c = Robolectric.buildActivity(TextToSpeech_Activity.class, tapRow(1)).setup();
        ((EditText) c.get().findViewById(R.id.speech_text)).setText(text);
        return c;
    }

    private static ShadowTextToSpeech tts(TextToSpeech_Activity a) {
        // The activity's own engine, read from its private field so the shadow can report what was
        // spoken or synthesized.
        return shadowOf((TextToSpeech) ReflectionHelpers.getField(a, "textToSpeech"));
    }

    /** The engine's part: real audio over the file the app asked for (the shadow wrote text), then done. */
    private static void engine(TextToSpeech_Activity a) throws Exception {
        // The shadow only recorded the requested path, so the test writes real audio there before
        // reporting the same utterance as done.
        MediaFixtures.tone(tts(a).getLastSynthesizeToFile(), 1.5, 300);
        tts(a).getUtteranceProgressListener().onDone("utteranceId");
    }

    /**
     * Row 3 opens the recorder stand-in; the test is the microphone (a 440 Hz sine at real-time pace),
     * records about half a second or cancels, and hands the recorder's result back. Returns its code.
     */
    private int record(boolean take) throws Exception {
        Intent request = tapRow(3);
        Activity rec = Robolectric.buildActivity(AudioRecorderActivity.class, request).setup().get();
        if (take) {
            // Each stereo frame is one 16-bit sample written to both channels: 4 bytes at 48000
            // frames a second, peak 8000. The counter n keeps the wave's phase across reads.
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                long n;

                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    ByteBuffer b = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                    while (b.remaining() >= 4) {
                        short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / 48000));
                        b.putShort(s).putShort(s);
                    }
                    // About 1e9 / 192000 ≈ 5208 ns a byte, so a 4096-byte read sleeps about 21 ms,
                    // keeping the recording close to real time.
                    LockSupport.parkNanos(size * 5208L); // 48 kHz stereo 16-bit: 192000 bytes a second
                    return size;
                }
            });
            // The test reaches the recorder's control as the first child of the content root's
            // first view; one tap starts recording and a second tap stops it.
            View button = ((ViewGroup) ((ViewGroup) rec.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            button.performClick();
            Thread.sleep(500);
            button.performClick();
        } else {
            // Back leaves the recorder without saving, which gives a cancelled result.
            rec.onBackPressed();
        }
        assertTrue(rec.isFinishing());
        // Delivers the recorder's code and data to MainActivity's result handling, which does not
        // happen on its own between activities the test builds separately.
        shadowOf(main.get()).receiveResult(request, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
        return shadowOf(rec).getResultCode();
    }

    /** Taps an echo setting row of the caller and returns the list of the Echo_Activity it opened. */
    private static RecyclerView echoList(ActivityController<? extends Activity> caller, int setting) {
        caller.get().findViewById(setting).performClick();
        Intent i = shadowOf(caller.get()).getNextStartedActivity();
        // The settings screen is built from the started intent, so it knows which echo value it is
        // editing.
        return Robolectric.buildActivity(Echo_Activity.class, i).setup().get().findViewById(R.id.recyclerView);
    }

    private static View row(RecyclerView list, int i) {
        // Scrolling, then measuring and laying out at a fixed 480×800, makes the list bind
        // position i. Without this, findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(i);
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(Object holder, int id) {
        // Takes either a whole activity or a single row view, so one helper serves both screens
        // and list rows.
        View v = holder instanceof Activity ? ((Activity) holder).findViewById(id) : ((View) holder).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The device may play a file ffmpeg has not written yet; assertPlays then checks it is real. */
    private static void willPlay(String path) {
        // Declares a 1000 ms file with no preparation delay, so the shadow player can prepare the
        // path before the file exists.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static void assertPlays(Activity a, String path) throws Exception {
        // Playback starts only after ffmpeg has finished, so the test polls until the player
        // reaches STARTED.
        MediaFixtures.idleUntil(() -> shadowOf((MediaPlayer) ReflectionHelpers.getField(a, "mediaPlayer")).getState()
                == ShadowMediaPlayer.State.STARTED);
        MediaPlayer player = ReflectionHelpers.getField(a, "mediaPlayer");
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertTrue(MediaFixtures.register(path) > 0);
    }

    /** The app's echoed file decodes to the same samples as our own ffmpeg run with the expected filter. */
    private static void assertEchoOf(String plain, String filter, String echoed) throws Exception {
        String ref = plain + ".ref.mp3";
        // The reference is written next to the plain file, with -y so a file left from an earlier
        // run is overwritten. The app's output must also include the same volume step.
        MediaFixtures.run("ffmpeg", "-y", "-v", "error", "-i", plain, "-af", filter + ",volume=6.5", ref);
        // Hashes of the decoded samples are compared rather than file bytes, so differences in
        // container or metadata do not count.
        assertEquals(md5(ref), md5(echoed));
        assertTrue(MediaFixtures.register(echoed) > 0);
    }

    private static String md5(String path) throws Exception {
        // ffmpeg's md5 muxer writes one hash of the decoded audio to standard output, which is
        // returned as the text result.
        return MediaFixtures.run("ffmpeg", "-v", "error", "-i", path, "-f", "md5", "-");
    }
}
