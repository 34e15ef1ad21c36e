/*
 * Robolectric tests of the mixer flow. MainActivity keeps the first track, the second track and
 * the gap clip in static paths. MusicFiles_Activity and Delaytime_Activity pick the first track
 * and the gap, and saving mixes everything with ffmpeg into DJ Name Mixer/Merged. The tracks are
 * real sine tones made by ffmpeg through MediaFixtures, and their lengths are registered with the
 * media shadows so that playback and duration reads match the files. Helpers open each screen from
 * the intent the previous one started and answer the system picker with a file or content URI.
 */
package com.tellezo.djname.mixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellezo.djname.mixer.Activity.Delaytime_Activity;
import com.tellezo.djname.mixer.Activity.MainActivity;
import com.tellezo.djname.mixer.Activity.MusicFiles_Activity;
import com.tellezo.djname.mixer.Activity.StartActivity;
import com.tellezo.djname.mixer.audiomerger.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static com.tellezo.djname.mixer.MediaFixtures.durationMs;
import static com.tellezo.djname.mixer.MediaFixtures.tone;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MixerTest {

    /**
     * The system picker's content provider, or the media store: answers the picked file's path in the _data
     * column (the media store only for the row whose _id is asked for).
     */
    public static class Picked extends ContentProvider {
        /**
         * Static so that each test can set the answer before the provider is registered; id is
         * compared only for _id queries.
         */
        static String path, id;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            // A query with null selection args, such as a plain content URI, gets the row. A
            // "_id=?" selection gets it only when its argument equals id, so msf:42 with id "42"
            // matches and any other id gives an empty cursor.
            if (a == null || ("_id=?".equals(s) && a[0].equals(id))) c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void reset() {
        // These selections live in static fields and outlive one test's activities, so each test
        // clears them first.
        MainActivity.music1Path = MainActivity.music2Path = MainActivity.silencePath = null;
        MainActivity.music1FileName = MainActivity.music2FileName = MainActivity.delayfileName = null;
        Const.musicfilepos = Const.delaypos = 0;
    }

    private static File ext(String child) {
        return new File(Environment.getExternalStorageDirectory(), child);
    }

    private static File app(String child) {
        return ext("DJ Name Mixer/" + child);
    }

    /** Opens the mixer and registers the gap clip it copies on its first open. */
    private static ActivityController<MainActivity> mixer(Intent intent) throws Exception {
        // silencePath is set during setup, when the bundled gap clip is copied; registering it
        // gives the player and the retriever its real length.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MediaFixtures.register(MainActivity.silencePath);
        return main;
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Fails unless the last started activity is of the expected class, then builds and runs
        // that screen with the same intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * An 800 by 3000 px layout binds every row, so findViewHolderForAdapterPosition finds the
     * position.
     */
    private static View row(Activity a, int list, int position) {
        RecyclerView rv = a.findViewById(list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 3000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A row counts as selected when its ticked view is visible.
     */
    private static boolean ticked(Activity a, int list, int position) {
        return row(a, list, position).findViewById(R.id.ticked).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent picker(Activity a) {
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        return pick;
    }

    /**
     * First track: the add button of the track list, answered by the picker with the file's uri (a file: uri
     * unless given), which the screen also opens as a Ringtone (MediaPlayer) to read its title.
     */
    private static MusicFiles_Activity pickFirst(ActivityController<MainActivity> main, File file, Uri uri)
            throws Exception {
        // A file URI is the default; the content and document URIs passed by some tests exercise
        // PathUtil's lookups.
        uri = uri == null ? Uri.fromFile(file) : uri;
        main.get().findViewById(R.id.music1Lay).performClick();
        MusicFiles_Activity tracks = open(main.get(), MusicFiles_Activity.class);
        // The length is registered for the URI before the picker result arrives, so that opening
        // the URI finds a duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tracks, uri),
                new ShadowMediaPlayer.MediaInfo(durationMs(file.getPath()), 0));
        tracks.findViewById(R.id.fab).performClick();
        shadowOf(tracks).receiveResult(picker(tracks), RESULT_OK, new Intent().setData(uri));
        // Pausing and resuming the mixer makes it show the chosen name from the static fields.
        main.pause().resume();
        return tracks;
    }

    /** Second track: row "Audio File" of the second-track list, answered with a file. */
    private static void pickSecond(MainActivity a, File file) {
        a.findViewById(R.id.music2Lay).performClick();
        // Position 2 of the inline list is the picker entry; position 0 clears the track.
        row(a, R.id.musiclistRecyclerView, 2).performClick();
        shadowOf(a).receiveResult(picker(a), RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static Dialog save(MainActivity a, String name) {
        // Returns the name dialog so that callers can check its error and whether it is still
        // showing.
        a.findViewById(R.id.save).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText)).setText(name);
        d.findViewById(R.id.okay).performClick();
        return d;
    }

    private static File song(String name, double seconds) throws Exception {
        // Every tone is 440 Hz in the external Music folder; ffmpeg's -y flag overwrites an
        // earlier tone with the same name.
        return tone(ext("Music/" + name), seconds, 440);
    }

    /** Picks two tones of the given lengths, saves them as name and waits until the mixer closes. */
    private static File mix(Intent intent, double first, double second, String name) throws Exception {
        ActivityController<MainActivity> main = mixer(intent);
        pickFirst(main, song("one.mp3", first), null);
        pickSecond(main.get(), song("two.mp3", second));
        save(main.get(), name);
        // After a valid save the latest dialog is the loading dialog. Waiting until the mixer
        // finishes covers the ffmpeg run on other threads, and the dialog must be closed by then.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        MediaFixtures.idleUntil(() -> main.get().isFinishing());
        assertFalse(progress.isShowing());
        return app("Merged/" + name + ".mp3");
    }

    private static int midMs() throws Exception {
        // The file in .MidFolder holds the shorter track repeated with gaps; 0 means the folder is
        // empty, as expected for equal-length tracks.
        File[] mid = app(".MidFolder").listFiles();
        return mid.length == 0 ? 0 : durationMs(mid[0].getPath());
    }

    /** Checks that file holds the bundled clip res/raw/name.mp3 byte for byte. */
    private static void assertCopied(String name, File file) throws Exception {
        // The path is relative to the module folder the tests run in.
        assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/" + name + ".mp3").toPath()),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void bundledTrackAndGapAreCopiedShownAndTicked() throws Exception {
        ActivityController<MainActivity> main = mixer(null);
        MainActivity a = main.get();
        // Copied clips are named after their raw resource id, so the file name follows R.raw.d2.
        File d2 = app(".Silence/" + R.raw.d2 + ".mp3");
        assertEquals(d2.getPath(), MainActivity.silencePath);
        assertCopied("d2", d2);
        // On first open the mixer preselects d2 and labels it 2 Seconds.
        assertEquals("2 Seconds", text(a, R.id.delaytime));

        a.findViewById(R.id.music1Lay).performClick();
        Activity tracks = open(a, MusicFiles_Activity.class);
        // Row 2 of the track list is the bundled Disco Mix; choosing it copies the resource into
        // .Ringtones and closes the list.
        row(tracks, R.id.musicListRV, 2).performClick();
        assertTrue(tracks.isFinishing());
        File track = app(".Ringtones/" + R.raw.discomix + ".mp3");
        assertEquals(track.getPath(), MainActivity.music1Path);
        assertCopied("discomix", track);
        main.pause().resume();
        assertEquals("Disco Mix", text(a, R.id.music1));

        a.findViewById(R.id.music1Lay).performClick();
        tracks = open(a, MusicFiles_Activity.class);
        // Reopening the list ticks the chosen row. Row 0 is None, which clears music1Path and
        // shows None after resume.
        assertTrue(ticked(tracks, R.id.musicListRV, 2));
        assertFalse(ticked(tracks, R.id.musicListRV, 0));
        row(tracks, R.id.musicListRV, 0).performClick();
        assertNull(MainActivity.music1Path);
        assertTrue(ticked(tracks, R.id.musicListRV, 0));
        main.pause().resume();
        assertEquals("None", text(a, R.id.music1));

        a.findViewById(R.id.delayLay).performClick();
        // The gap list opens with row 0 ticked, matching the preselected d2; choosing row 1 copies
        // d5 and makes it the selection.
        Activity gaps = open(a, Delaytime_Activity.class);
        assertTrue(ticked(gaps, R.id.musicListRV, 0));
        row(gaps, R.id.musicListRV, 1).performClick();
        File d5 = app(".Silence/" + R.raw.d5 + ".mp3");
        assertEquals(d5.getPath(), MainActivity.silencePath);
        assertCopied("d5", d5);
        assertTrue(ticked(gaps, R.id.musicListRV, 1));
        main.pause().resume();
        assertEquals("5 Seconds", text(a, R.id.delaytime));
    }

    @Test
    public void pickedFirstTrackTakesItsPathFromTheProvider() throws Exception {
        ActivityController<MainActivity> main = mixer(null);
        // The provider answers with this file's path, and the label shows the file's name with its
        // space kept.
        File picked = song("my song.mp3", 1);
        Picked.path = picked.getPath();
        Robolectric.setupContentProvider(Picked.class, "picked");
        Activity tracks = pickFirst(main, picked, Uri.parse("content://picked/audio/7"));
        assertTrue(tracks.isFinishing());
        assertEquals(Picked.path, MainActivity.music1Path);
        assertEquals("my song.mp3", text(main.get(), R.id.music1));
    }

    @Test
    public void pickedDownloadTakesItsPathFromTheMediaStore() throws Exception {
        ActivityController<MainActivity> main = mixer(null);
        // A provider registered for this authority with the documents intent filter makes
        // isDocumentUri accept the URI, so PathUtil reaches its msf branch.
        String downloads = "com.android.providers.downloads.documents";
        ProviderInfo info = new ProviderInfo();
        info.authority = downloads;
        info.packageName = main.get().getPackageName();
        info.name = "Downloads";
        shadowOf(main.get().getPackageManager()).addOrUpdateProvider(info);
        shadowOf(main.get().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        File picked = song("download.mp3", 1);
        Picked.path = picked.getPath();
        Picked.id = "42";
        // Picked now answers queries for the MediaStore authority, so the msf:42 lookup on the
        // Files table with _id=42 returns its path.
        Robolectric.setupContentProvider(Picked.class, MediaStore.AUTHORITY);
        pickFirst(main, picked, DocumentsContract.buildDocumentUri(downloads, "msf:42"));
        assertEquals(Picked.path, MainActivity.music1Path);
    }

    @Test
    public void secondTrackIsPickedFromAFileOrCleared() throws Exception {
        MainActivity a = mixer(null).get();
        File voice = song("voice.mp3", 1);
        pickSecond(a, voice);
        assertEquals(voice.getPath(), MainActivity.music2Path);
        assertEquals("voice.mp3", text(a, R.id.music2));
        // Choosing a file closes the inline list panel preReLay.
        assertEquals(View.GONE, a.findViewById(R.id.preReLay).getVisibility());

        a.findViewById(R.id.music2Lay).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.preReLay).getVisibility());
        // Reopening shows the list with its heading and the file row ticked; row 0 then clears the
        // track.
        assertEquals("Select Second Audio", text(a, R.id.headingMain));
        assertTrue(ticked(a, R.id.musiclistRecyclerView, 2));
        row(a, R.id.musiclistRecyclerView, 0).performClick();
        assertNull(MainActivity.music2Path);
        assertEquals("None", text(a, R.id.music2));
        assertEquals(View.GONE, a.findViewById(R.id.preReLay).getVisibility());
    }

    @Test
    public void volumeBarFollowsAndSetsTheMusicVolume() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The seek bar reads the music stream volume when the mixer opens and sets it when moved.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        SeekBar bar = mixer(null).get().findViewById(R.id.volumeSB);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(5, bar.getProgress());

        bar.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // A change notification for the music volume setting makes the bar reread the stream
        // volume, so it follows changes made elsewhere.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        shadowOf(getMainLooper()).idle();
        assertEquals(7, bar.getProgress());
    }

    @Test
    public void playAlternatesTheShorterTrackWithTheGapUntilTheLongerEnds() throws Exception {
        ActivityController<MainActivity> main = mixer(null);
        MainActivity a = main.get();
        pickFirst(main, song("long.mp3", 5), null);
        pickSecond(a, song("short.mp3", 1));
        // The real lengths of the 1 s short tone and of the gap clip are used to step the clock
        // past each phase.
        int shortMs = durationMs(MainActivity.music2Path), gapMs = durationMs(MainActivity.silencePath);
        a.findViewById(R.id.play).performClick();
        MediaPlayer m1 = ReflectionHelpers.getField(a, "music1MP");
        MediaPlayer m2 = ReflectionHelpers.getField(a, "music2MP");
        MediaPlayer gap = ReflectionHelpers.getField(a, "silenceMP");
        // Both tracks start together while the gap player waits.
        assertTrue(m1.isPlaying() && m2.isPlaying() && !gap.isPlaying());

        // When the short track ends, the gap plays while the long track continues; after the gap's
        // length, the short track starts again.
        shadowOf(getMainLooper()).idleFor(shortMs + 50, TimeUnit.MILLISECONDS);
        assertTrue(m1.isPlaying() && !m2.isPlaying() && gap.isPlaying());
        shadowOf(getMainLooper()).idleFor(gapMs, TimeUnit.MILLISECONDS);
        assertTrue(m1.isPlaying() && m2.isPlaying() && !gap.isPlaying());

        // Once the 5 s track has ended, all three player fields are null.
        shadowOf(getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertNull(ReflectionHelpers.getField(a, "music1MP"));
        assertNull(ReflectionHelpers.getField(a, "music2MP"));
        assertNull(ReflectionHelpers.getField(a, "silenceMP"));
    }

    @Test
    public void saveMixesBothTracksIntoMergedAndHomeListsItFirst() throws Exception {
        // An older mix already in Merged checks that the new one is listed before it.
        assertTrue(app("Merged").mkdirs() && app("Merged/older.mp3").createNewFile());
        app("Merged/older.mp3").setLastModified(System.currentTimeMillis() - 60_000);
        ActivityController<StartActivity> home = Robolectric.buildActivity(StartActivity.class).setup();
        // The mixer intent comes from the home screen's add button. Home is paused so that its
        // resume later rereads the folder.
        home.get().findViewById(R.id.fabNew).performClick();
        home.pause();

        // music2 (1 s) is shorter: 7 / (1 + 2.16) + 1 = 3 passes of music2 and the gap (d2 decodes to 2 s)
        File out = mix(shadowOf(home.get()).getNextStartedActivity(), 7, 1, "first mix");
        // Three passes of 1 s plus a gap of about 2 s give a middle file of about 9 s, and the
        // output is cut to the longer 7 s track; 150 ms is the tolerance.
        assertEquals(9000, midMs(), 150);
        assertEquals(7000, durationMs(out.getPath()), 150);

        home.resume();
        // ringtones holds names without the extension, newest first.
        assertEquals(Arrays.asList("first mix", "older"), StartActivity.ringtones);
        assertEquals("first mix", ((TextView) row(home.get(), R.id.recyleToneList, 0)
                .findViewById(R.id.pretv)).getText().toString());
    }

    @Test
    public void shorterFirstTrackIsRepeatedWithTheGap_equalTracksAreMixedAsTheyAre() throws Exception {
        // music1 (1 s) is shorter: 7 / (1 + 2.16) + 1 = 3 passes of music1 and the gap, mixed down to 7 s
        File out = mix(null, 1, 7, "a");
        assertEquals(9000, midMs(), 150);
        assertEquals(7000, durationMs(out.getPath()), 150);

        // Equal lengths need no repeating, so the middle folder is empty and the output keeps the
        // 3 s length.
        File equal = mix(null, 3, 3, "b");
        assertEquals(0, midMs());
        assertEquals(3000, durationMs(equal.getPath()), 150);
    }

    @Test
    public void failedMixLeavesTheMixerOpenWithItsTracks() throws Exception {
        ActivityController<MainActivity> main = mixer(null);
        pickFirst(main, song("one.mp3", 7), null);
        File broken = ext("Music/broken.mp3");
        // Text bytes with a registered 1 s duration can be picked but cannot be decoded by ffmpeg.
        Files.write(broken.toPath(), "not audio".getBytes());
        ShadowMediaMetadataRetriever.addMetadata(broken.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        pickSecond(main.get(), broken);
        save(main.get(), "bad");
        Dialog progress = ShadowDialog.getLatestDialog();
        MediaFixtures.idleUntil(() -> !progress.isShowing());
        // After a failure the loading dialog closes, but the mixer stays open with music2Path
        // unchanged and no output file.
        assertFalse(main.get().isFinishing());
        assertEquals(broken.getPath(), MainActivity.music2Path);
        assertFalse(app("Merged/bad.mp3").exists());
    }

    @Test
    public void gapThatCannotBeCopiedIsNotSelected() throws Exception {
        // A plain file at .Silence prevents the folder from being created, so copying the gap clip
        // on first open fails.
        assertTrue(app("").mkdirs() && app(".Silence").createNewFile()); // a file where its folder goes
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the copy failed, no gap is selected and the label reads None.
        assertNull(MainActivity.silencePath);
        assertEquals("None", text(a, R.id.delaytime));
    }

    @Test
    public void saveRefusesAMissingTrackAndABlankName() throws Exception {
        ActivityController<MainActivity> main = mixer(null);
        MainActivity a = main.get();
        pickFirst(main, song("one.mp3", 1), null);
        // Saving with only the first track shows an alert with the music_empty message.
        a.findViewById(R.id.save).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(a.getString(R.string.music_empty), shadowOf(alert).getMessage().toString());

        pickSecond(a, song("two.mp3", 1));
        // A name made only of spaces is refused with error_name, and nothing is written, not even
        // the Merged folder.
        Dialog d = save(a, "   ");
        assertEquals(a.getString(R.string.error_name), ((EditText) d.findViewById(R.id.editText)).getError());
        assertTrue(d.isShowing());
        assertFalse(app("Merged").exists());
    }
}
