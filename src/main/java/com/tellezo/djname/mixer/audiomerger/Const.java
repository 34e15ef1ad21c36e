package com.tellezo.djname.mixer.audiomerger;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Selections shared between the screens: the ticked first track and gap rows, and the echo
 * settings as the strings that go into ffmpeg's aecho filter.
 */
public class Const {
    public static int musicfilepos = 0;
    public static int delaypos = 0;
    public static String inGain = "0.6";
    public static String outGain = "0.6";
    public static String delays = "110";
    public static String decays = "0.5";

    /**
     * Drops the last extension, e.g. "mix.mp3" gives "mix"; a name without one is kept whole.
     */
    public static String removeExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with their only dot whole, e.g. ".mix" stays ".mix".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Removes the MediaStore entry of a file that was deleted from disk, so media apps stop
     * listing it.
     */
    public static void deleteFile(Context context, File file, String mimeType) {
        // Audio types go to the audio collection and every other type to the general files table.
        // Either way the row is matched by absolute path in _data.
        Uri contentUri = mimeType.startsWith("audio") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        context.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
    }
}
