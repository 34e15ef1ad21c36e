package com.tellezo.djname.mixer;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Real audio for the tests: made and measured with Debian's ffmpeg, then told to the device's media shadows. */
public final class MediaFixtures {

    /** Runs a command and returns what it printed; fails the test when it exits non-zero. */
    public static String run(String... command) throws Exception {
        // stderr is merged, so a failed command's error text becomes the assertion message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output;
        // With "\\A" as delimiter the whole stream is one token. Empty output has no token, hence
        // hasNext.
        try (InputStream in = process.getInputStream(); Scanner scanner = new Scanner(in).useDelimiter("\\A")) {
            output = scanner.hasNext() ? scanner.next() : "";
        }
        // Output is read before waitFor, so a full pipe cannot block the process.
        assertEquals(output, 0, process.waitFor());
        return output.trim();
    }

    /** Writes a sine tone of the given length as an mp3 (or any format ffmpeg guesses from the name) and registers it. */
    public static File tone(File file, double seconds, int frequency) throws Exception {
        file.getParentFile().mkdirs();
        // -y overwrites an existing file, and -ac 1 makes the tone mono.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=" + frequency + ":duration=" + seconds,
                "-ac", "1", file.getPath());
        register(file.getPath());
        return file;
    }

    /** The length in milliseconds that ffprobe reads from the file. */
    public static int durationMs(String path) throws Exception {
        // ffprobe prints seconds as a decimal, e.g. "2.16" becomes 2160 ms.
        return (int) Math.round(Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path)) * 1000);
    }

    /** Tells MediaPlayer and MediaMetadataRetriever the real length of the file at path. */
    public static int register(String path) throws Exception {
        int ms = durationMs(path);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        // The second MediaInfo argument is the preparation delay, here none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return ms;
    }

    /** Runs the main looper until the condition holds: background threads and ffmpeg post their results to it. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // One minute of wall-clock time, not looper time, since ffmpeg runs outside the looper.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }
}
