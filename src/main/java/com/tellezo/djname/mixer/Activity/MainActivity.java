/*
 * Lets the user build a two-track mix. The user picks a first track, then a second track (a file,
 * a recording or a text-to-speech clip), and a silence clip used as a gap; the user can then
 * preview or save the mix. The selections live in public static fields that other screens write
 * while this one is paused, and onResume copies them into the labels. Preview plays both tracks at
 * once and loops the shorter one, with the silence between repeats, until the longer one ends.
 * Saving passes a repeat count from getRepetitionNumberandFile to AsyncTaskClass, and a seek bar
 * mirrors the system music volume both ways.
 */
package com.tellezo.djname.mixer.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cafe.adriel.androidaudiorecorder.AndroidAudioRecorder;
import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

import com.tellezo.djname.mixer.R;
import com.tellezo.djname.mixer.audiomerger.AsyncTaskClass;
import com.tellezo.djname.mixer.audiomerger.Const;
import com.tellezo.djname.mixer.audiomerger.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout back;
    RelativeLayout music1Lay, music2Lay, delayLay;
    TextView music1, music2, delaytime;
    /**
     * Display names of the chosen silence clip and first track; null means nothing is chosen, and
     * onResume then shows the "none" string.
     */
    public static String delayfileName,music1FileName;
    /**
     * File paths of the three selections; save and play both require all three to be non-null, and
     * leaving the screen sets them back to null.
     */
    public static String music1Path, music2Path,silencePath;
    TextView headingMain;
    public static String music2FileName;
    /**
     * Static handle on the live screen, set in onCreate and passed to AsyncTaskClass when saving.
     */
    @SuppressLint("StaticFieldLeak")
    public static MainActivity mainActivity;
    private Context context;
    SeekBar volume;
    RecyclerView musicListRecyclerview;
    RelativeLayout preReLay;
    private String[] chooseAudioAction;
    MusicListAdapter musicListAdapter;
    ImageView save, play;

    MediaPlayer music1MP, music2MP, silenceMP;
    SettingsContentObserver mSettingsContentObserver;
    /**
     * Row of the second-track list that shows the tick; row 0 is the clear row, so this goes back
     * to 0 whenever no second track ends up chosen.
     */
    int pos = 0;
    /**
     * Written as a side effect of getRepetitionNumberandFile: true when the first track is the
     * shorter one and must be repeated, false otherwise.
     */
    boolean repeatM1 = false;

    AudioManager audioManager;
    /**
     * Fixed target for microphone recordings, built in findViews; every recording uses this same
     * path.
     */
    String filePath;
    Uri tryuri;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivity = this;

        audioManager = (AudioManager) this
                .getSystemService(Context.AUDIO_SERVICE);
        // Watches every setting under Settings.System, descendants included, so a volume change
        // made with the hardware keys moves the seek bar; it is unregistered in onDestroy.
        mSettingsContentObserver = new SettingsContentObserver(new Handler());
        this.getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver);

        // Must run before the adapter is attached below, because findViews is where
        // musicListAdapter and the three media players are created.
        findViews();
        Const.musicfilepos = 0;

        chooseAudioAction = getResources().getStringArray(R.array.voiceitems);
        musicListRecyclerview.setHasFixedSize(true);
        musicListRecyclerview.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        musicListRecyclerview.setAdapter(musicListAdapter);

        // for volume
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs for every progress change, including setProgress calls made by the settings
                // observer, because the fromUser flag is not checked; those calls just write back
                // the value that was read.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_VIBRATE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // setRingerMode can throw a SecurityException where the app may not change the
                // ringer mode; the exception is only logged, and the volume write in this block is
                // then skipped too.
                try {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_VIBRATE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //for delay Time
        silencePath = Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/.Silence" + File.separator + Delaytime_Activity.silenceClips[0]+".mp3";
        // Together with the path above, this selects the first silence clip as the default gap.
        // The clip's file is named after its raw resource id, as in <external storage>/<app
        // name>/.Silence/<id>.mp3.
        delayfileName = Delaytime_Activity.names[0];

        // The clip is copied out of the raw resources only when no file exists yet at that path;
        // an existing file is reused as it is.
        boolean findPath = checkPathAvailability(silencePath);
        if(!findPath) {
            File root = new File(Environment.getExternalStorageDirectory() + "/"+getString(R.string.app_name));
            // mkdir creates one level only, so the app folder has to exist before the .Silence
            // folder inside it can be made.
            if (!root.exists()) {
                root.mkdir();
            }

            File mydir = new File(Environment.getExternalStorageDirectory() + "/"+this.getString(R.string.app_name)+"/.Silence"); // hidden folder for the silence clips
            if (!mydir.exists()) {
                mydir.mkdir();
            }

            String fileNameWithOutExt = String.valueOf(Delaytime_Activity.silenceClips[0]);
            String fileNameWithExt = fileNameWithOutExt + ".mp3";
            try {
                int id = Delaytime_Activity.silenceClips[0];
                String path = mydir.getAbsolutePath() + File.separator + fileNameWithExt;
                // A failed copy lands in the catch below; a folder that could not be made shows up
                // there too, because the output stream cannot open the path.
                CopyRAWtoSDCard(id, path);
            } catch (Exception e) {
                e.printStackTrace();
                // No usable gap clip: none is selected, and a partial copy is not kept as one.
                new File(silencePath).delete();
                silencePath = null;
                delayfileName = null;
            }
        }
    }

    /**
     * Only existence is checked, so an empty or cut-short file from an earlier copy still counts
     * as available.
     */
    private boolean checkPathAvailability(String silencePath) {
        File f = new File(silencePath);
        return f.exists();
    }

    /**
     * Copies a raw resource to a file in 1 KB chunks. An id of 0 writes nothing. Both streams are
     * closed even on failure.
     */
    private void CopyRAWtoSDCard(int id, String path) throws IOException {

        byte[] buffer = new byte[1024];
        if (id!=0) {
            InputStream in = getResources().openRawResource(id);
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(path);
                int read;


                // read returns -1 at the end of the stream, which ends the loop; each pass writes
                // only the bytes actually read, so the last short chunk is not padded.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }



            } finally {

                in.close();
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onResume() {

        // Resets the heading and hides the second-track panel, then loads the labels from the
        // static selections, which other screens may have changed while this one was paused.
        headingMain.setText(getString(R.string.app_name));
        preReLay.setVisibility(View. GONE);

        music1.setText(music1FileName);
        music2.setText(music2FileName);
        delaytime.setText(delayfileName);

        if (music1FileName==null){
            music1.setText(R.string.none);
        }
        if (music2FileName==null){
            music2.setText(R.string.none);
            // With no second track, the tick goes back to the clear row, for example after a
            // recording was cancelled on the text-to-speech or recording screen.
            pos=0;
        }
        if (delayfileName==null){
            delaytime.setText(R.string.none);
        }
        super.onResume();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onBackPressed() {

        // Back first closes the second-track panel if it is open; this stops playback but keeps
        // the selections and the player objects.
        if(preReLay.getVisibility()==View.VISIBLE){
            headingMain.setText(getString(R.string.app_name));
            preReLay.setVisibility(View.GONE);

            if (music1MP != null) {
                music1MP.stop();
            }
            if (music2MP != null) {
                music2MP.stop();
            }
            if (silenceMP!=null){
                silenceMP.stop();
            }

        } else {
            // Otherwise every shared selection and both Const positions are cleared, so the next
            // visit starts empty, and the players are released before the screen finishes.
            music1Path = null;
            music2Path = null;
            music1FileName = null;
            music2FileName = null;
            silencePath = null;
            delayfileName = null;
            Const.musicfilepos = 0;
            Const.delaypos = 0;
            if (music1MP != null) {
                music1MP.stop();
                music1MP.reset();
                music1MP.release();
            }
            if (music2MP != null) {
                music2MP.stop();
                music2MP.reset();
                music2MP.release();
            }
            if (silenceMP != null) {
                silenceMP.stop();
                silenceMP.reset();
                silenceMP.release();
            }
            finish();
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result can arrive while the second-track panel is still open, so the panel is closed
        // first for every request.
        headingMain.setText(getString(R.string.app_name));
        preReLay.setVisibility(View.GONE);

        // Request code 1 is the audio picker from row 2. PathUtil turns the content Uri into a
        // file path, and the label shows the part after the last slash, so /sdcard/Music/song.mp3
        // gives song.mp3. This block runs whatever the result code is, as long as data is present.
        if (requestCode == 1 && data != null) {
            try {
                tryuri = data.getData();
                music2Path = PathUtil.getPath(getApplicationContext(), data.getData());
                music2FileName = music2Path.substring(music2Path.lastIndexOf("/") + 1);
                music2.setText(music2FileName);
            } catch (Exception e) {
                e.printStackTrace();
                pos = 0;
            }catch (Throwable e) {
                e.printStackTrace();
            }
        }

        switch (requestCode) {
            // Request code 0 is the microphone recorder from row 3; on success the recording at
            // filePath becomes the second track and is opened in RecordedAudio_Activity.
            case 0: // microphone recording
                if (resultCode == RESULT_OK) {

                    music2Path=filePath;
                    music2FileName = music2Path.substring(music2Path.lastIndexOf("/") + 1);
                    music2.setText(music2FileName);


                    Intent intent =new Intent(this, RecordedAudio_Activity.class);
                    intent.putExtra("path",filePath);
                    startActivity(intent);
                } else if (resultCode == RESULT_CANCELED) {
                    pos = 0;
                    Toast.makeText(this, "No audio is recorded.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @SuppressLint({"SetTextI18n", "WrongConstant"})
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.music1Lay:

                // Each action that leaves the screen or opens the panel first stops and resets all
                // three players, so no preview keeps sounding; reset returns each player to the
                // idle state.
                if (music1MP != null) {
                    music1MP.stop();
                    music1MP.reset();
                }
                if (music2MP != null) {
                    music2MP.stop();
                    music2MP.reset();
                }
                if (silenceMP != null) {
                    silenceMP.stop();
                    silenceMP.reset();
                }
                Intent m1intent = new Intent(this, MusicFiles_Activity.class);
                startActivity(m1intent);
                break;

            case R.id.music2Lay:

                if (music1MP != null) {
                    music1MP.stop();
                    music1MP.reset();
                }
                if (music2MP != null) {
                    music2MP.stop();
                    music2MP.reset();
                }
                if (silenceMP != null) {
                    silenceMP.stop();
                    silenceMP.reset();
                }
                // The second-track choices open in place as a panel over the screen;
                // notifyDataSetChanged redraws the tick from pos.
                preReLay.setVisibility(View.VISIBLE);
                headingMain.setText(getString(R.string.select_music_name2));
                musicListAdapter.notifyDataSetChanged();

                break;
            case R.id.delayLay:
                if (music1MP != null) {
                    music1MP.stop();
                    music1MP.reset();
                }
                if (music2MP != null) {
                    music2MP.stop();
                    music2MP.reset();
                }
                if (silenceMP != null) {
                    silenceMP.stop();
                    silenceMP.reset();
                }
                Intent dIntent = new Intent(this, Delaytime_Activity.class);
                startActivity(dIntent);
                break;

            case R.id.save:

                // Saving needs both tracks and a gap clip; if any is missing, a dialog reports
                // that music is missing instead.
                if (music2Path != null && music1Path != null && silencePath!=null) {
                    if (music1MP != null) {
                        music1MP.stop();
                        music1MP.reset();
                    }
                    if (music2MP != null) {
                        music2MP.stop();
                        music2MP.reset();
                    }
                    if (silenceMP != null) {
                        silenceMP.stop();
                        silenceMP.reset();
                    }

                    final Dialog d = new Dialog(this);
                    d.setContentView(R.layout.rename_d);
                    Window window = d.getWindow();
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    final EditText editText = d.findViewById(R.id.editText);
                    Button accept = d.findViewById(R.id.okay);
                    Button cancel = d.findViewById(R.id.cancel);
                    TextView heading = d.findViewById(R.id.heading);
                    heading.setText(R.string.save);

                    // The suggested name is DjMix- followed by the current time in milliseconds,
                    // so successive saves get different defaults.
                    editText.setText("DjMix-" + System.currentTimeMillis());
                    accept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Blank names, including names made only of spaces, are refused with
                            // an inline error, and the dialog stays open.
                            if (editText.getText().toString().trim().isEmpty()) {
                                editText.setError(getString(R.string.error_name));
                            } else {

                                try {
                                    d.dismiss();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                // Java evaluates arguments left to right, so
                                // getRepetitionNumberandFile runs and updates repeatM1 before
                                // repeatM1 is read as the next argument.
                                new AsyncTaskClass(mainActivity,getRepetitionNumberandFile(),repeatM1, editText.getText().toString().trim());
                            }
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                try {
                                    d.dismiss();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                        }
                    });
                    d.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.dlg_confm));
                    builder.setMessage(getResources().getString(R.string.music_empty));
                    builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }

                    });
                    builder.show();
                }

                break;

            case R.id.play:

                // Old players are released and fresh ones are created on each press, because a
                // released MediaPlayer cannot be used again and the completion handlers below may
                // already have released and nulled them.
                if (music1MP != null) {
                    music1MP.stop();
                    music1MP.reset();
                    music1MP.release();
                }
                if (music2MP != null) {
                    music2MP.stop();
                    music2MP.reset();
                    music2MP.release();
                }
                if (silenceMP != null) {
                    silenceMP.stop();
                    silenceMP.reset();
                    silenceMP.release();
                }

                music1MP = new MediaPlayer();
                music2MP = new MediaPlayer();
                silenceMP = new MediaPlayer();
                if (music1Path != null && music2Path != null && silencePath!=null) {
                    // This log line calls getRepetitionNumberandFile, which also rewrites repeatM1
                    // as a side effect.
                    Log.i("data", "onClick: "+getRepetitionNumberandFile());
                    try {
                        //set  player path music1Path music2Path silencPath
                        music1MP.setDataSource(music1Path);
                        music2MP.setDataSource(music2Path);
                        silenceMP.setDataSource(silencePath);

                        // start both tracks; the silence only gets prepared here
                        music2MP.prepare();
                        music2MP.start();
                        music1MP.prepare();
                        music1MP.start();
                        silenceMP.prepare();

                    } catch (Exception e) {
                        // If any source fails to load or prepare, the case ends here; a track that
                        // already started keeps playing without the completion handlers below.
                        e.printStackTrace();
                        break;
                    }

                    // The longer track drives the preview: the shorter one alternates with the
                    // silence clip through two completion handlers, and the longer one's
                    // completion stops everything. For example, with music1 at 60 s, music2 at 20
                    // s and a 2 s gap, music2 plays at 0–20 s and 22–42 s and starts again at 44
                    // s, until music1 ends at 60 s. Equal durations take the else branch.
                    if (music1MP.getDuration()>music2MP.getDuration()) {

                        music2MP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                silenceMP.start();
                            }
                        });

                        silenceMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                music2MP.start();
                            }
                        });

                        // Releases all three players and nulls the fields so later null checks
                        // skip them; music1 has already finished here, so it is only reset before
                        // release.
                        music1MP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {

                                music2MP.stop();
                                music2MP.reset();
                                music2MP.release();
                                music2MP = null;

                                silenceMP.stop();
                                silenceMP.reset();
                                silenceMP.release();
                                silenceMP = null;

                                music1MP.reset();
                                music1MP.release();
                                music1MP = null;
                            }
                        });


                    } else {

                        // Mirror case, where the second track is at least as long: the first track
                        // loops with the gap until the second one ends.
                        music1MP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                silenceMP.start();
                            }
                        });

                        silenceMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                music1MP.start();
                            }
                        });

                        music2MP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {

                                music1MP.stop();
                                music1MP.reset();
                                music1MP.release();
                                music1MP = null;

                                silenceMP.stop();
                                silenceMP.reset();
                                silenceMP.release();
                                silenceMP = null;

                                music2MP.reset();
                                music2MP.release();
                                music2MP = null;


                            }
                        });
                    }
                } else {
                    // This is the same missing-music dialog that saving shows.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.dlg_confm));
                    builder.setMessage(getResources().getString(R.string.music_empty));
                    builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }

                    });
                    builder.show();
                }
                break;

            case R.id.back:
                // Same handling as onBackPressed, for the on-screen back button.
                if(preReLay.getVisibility()==View.VISIBLE){
                    headingMain.setText(getString(R.string.app_name));
                    preReLay.setVisibility(View.GONE);

                    if (music1MP != null) {
                        music1MP.stop();
                    }
                    if (music2MP != null) {
                        music2MP.stop();
                    }
                    if (silenceMP != null) {
                        silenceMP.stop();
                    }

                } else {
                    music1Path = null;
                    music2Path = null;
                    music1FileName = null;
                    music2FileName = null;
                    silencePath = null;
                    delayfileName = null;
                    Const.musicfilepos = 0;
                    Const.delaypos = 0;
                    if (music1MP != null) {
                        music1MP.stop();
                        music1MP.reset();
                        music1MP.release();
                    }
                    if (music2MP != null) {
                        music2MP.stop();
                        music2MP.reset();
                        music2MP.release();
                    }
                    if (silenceMP != null) {
                        silenceMP.stop();
                        silenceMP.reset();
                        silenceMP.release();
                    }
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds how many plays of the shorter track, each followed by a gap, it takes to cover the
     * longer track, using whole milliseconds. For example, a 60000 ms first track, a 20000 ms
     * second track and a 2000 ms gap give 60000 / 22000 = 2, plus 1, so n = 3 and repeatM1 is
     * false. Swapping the tracks gives the same n with repeatM1 true, and equal durations count
     * the first track as the longer one.
     */
    private int getRepetitionNumberandFile() {
        int n;
        int m1 = getAudioPathDuration(music1Path);
        int m2 = getAudioPathDuration(music2Path);
        int silence= getAudioPathDuration(silencePath);
        if(m1>=m2){
            n= (m1/(m2+silence))+1;
            repeatM1=false;
        }else{
            n= (m2/(m1+silence))+1;
            repeatM1=true;
        }
        return n;
    }

    /**
     * Reads a file's length in milliseconds from its metadata, so the path must be non-null here.
     * Parsing the path to a Uri and back yields the same text, so the retriever gets the plain
     * path.
     */
    private int getAudioPathDuration(String audiopath){
        Log.i("str", "getAudioPathDuration: "+audiopath);
        Uri uri=Uri.parse(audiopath);

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(String.valueOf(uri));
        int duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            // release is wrapped in a try because the SDK this code builds against declares that
            // it throws IOException.
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return duration;
    }

    /**
     * Adapter for the second-track choices from R.array.voiceitems; the ticked row is the one
     * whose index matches pos, and a click acts by row index.
     */
    private class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.ItemRowHolder> {

        @NonNull
        @Override
        public ItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_items, null));
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onBindViewHolder(@NonNull ItemRowHolder holder, @SuppressLint("RecyclerView") final int position) {
            // The play button in the shared row layout is not used in this list.
            holder.playPause.setVisibility(View.GONE);
            holder.tv.setText(chooseAudioAction[position]);
            if (pos == position) {
                holder.ticked.setVisibility(View.VISIBLE);
            } else {
                holder.ticked.setVisibility(View.GONE);
            }

            holder.tvLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only rows 0 to 3 do anything. pos is set before the next screen opens, and
                    // onActivityResult or onResume puts it back to 0 if no track results.
                    switch (position) {
                        case 0: // clear the second track
                            headingMain.setText(getString(R.string.app_name));
                            preReLay.setVisibility(View.GONE);
                            pos = 0;
                            music2Path=null;
                            music2FileName=null;
                            // After clearing, the label shows the clear row's own text instead of
                            // the "none" string.
                            music2.setText(chooseAudioAction[0]);
                            break;
                        case 1: // Text To Speech
                            pos = 1;
                            // These shared Const values are set to fixed strings before the
                            // text-to-speech screen or the recorder opens; picking a file leaves
                            // them unchanged.
                            Const.inGain = "0.6";
                            Const.outGain = "0.6";
                            Const.delays = "110";
                            Const.decays = "0.5";
                            Intent intent = new Intent(getApplicationContext(), TextToSpeech_Activity.class);
                            startActivity(intent);
                            break;

                        case 2: // pick an audio file
                            pos = 2;
                            Intent intent1 = new Intent();
                            intent1.setType("audio/*");
                            intent1.setAction(Intent.ACTION_GET_CONTENT);
                            // Request code 1 routes the chosen Uri to the picker branch of
                            // onActivityResult.
                            startActivityForResult(intent1, 1);
                            break;

                        case 3: // Microphone Recording
                            pos = 3;
                            Const.inGain = "0.6";
                            Const.outGain = "0.6";
                            Const.delays = "110";
                            Const.decays = "0.5";
                            // Records into filePath under request code 0, whose result the switch
                            // in onActivityResult handles; recording waits for the user to start
                            // it.
                            AndroidAudioRecorder.with(MainActivity.this)
                                    .setFilePath(filePath)
                                    .setColor(getResources().getColor(R.color.bg_all))
                                    .setRequestCode(0)
                                    .setSource(AudioSource.MIC)
                                    .setChannel(AudioChannel.STEREO)
                                    .setSampleRate(AudioSampleRate.HZ_48000)
                                    .setAutoStart(false)
                                    .setKeepDisplayOn(true)
                                    .record();
                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row for each string in the resource array.
            return chooseAudioAction.length;
        }

        class ItemRowHolder extends RecyclerView.ViewHolder {

            ImageView ticked;
            TextView tv;

            RelativeLayout tvLay, playPause;

            ItemRowHolder(View itemView) {
                super(itemView);
                this.tvLay = itemView.findViewById(R.id.rel);
                this.playPause = itemView.findViewById(R.id.playPause);
                this.tv = itemView.findViewById(R.id.pretv);
                this.ticked = itemView.findViewById(R.id.ticked);
            }
        }
    }

    /**
     * Deletes the entries directly inside dir; dir itself and any non-empty subfolder remain,
     * because File.delete removes only files and empty folders.
     */
    private void deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                File childFile = new File(dir, child);
                childFile.delete();
            }
        }
    }


    private void findViews() {
        music1Lay = findViewById(R.id.music1Lay);
        music2Lay = findViewById(R.id.music2Lay);
        delayLay = findViewById(R.id.delayLay);
        back = findViewById(R.id.back);

        music1 = findViewById(R.id.music1);
        music2 = findViewById(R.id.music2);
        delaytime = findViewById(R.id.delaytime);
        headingMain = findViewById(R.id.headingMain);
        preReLay = findViewById(R.id.preReLay);
        save = findViewById(R.id.save);
        play = findViewById(R.id.play);
        volume = findViewById(R.id.volumeSB);
        musicListRecyclerview = findViewById(R.id.musiclistRecyclerView);

        // The players start out empty and idle, so the stop and reset calls in onClick and
        // onBackPressed have objects to act on before the first preview.
        music1MP = new MediaPlayer();
        music2MP = new MediaPlayer();
        silenceMP = new MediaPlayer();

        musicListAdapter = new MusicListAdapter();

        // mkdirs creates any missing parent folders, so the recordings folder exists before the
        // recorder writes to filePath.
        File file = new File(Environment.getExternalStorageDirectory(), ("/")+ getResources().getString(R.string.app_name) + "/.Recordings");
        if (!file.exists()) {
            file.mkdirs();
        }
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + ("/")+getResources().getString(R.string.app_name)+"/.Recordings/RecordedAudio.mp3";
        music1Lay.setOnClickListener(this);
        music2Lay.setOnClickListener(this);
        save.setOnClickListener(this);
        play.setOnClickListener(this);
        back.setOnClickListener(this);
        delayLay.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        this.getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        if (music1MP != null) {
            music1MP.release();
        }
        if (music2MP != null) {
            music2MP.release();
        }
        if (silenceMP != null) {
            silenceMP.release();
        }
    }

    /**
     * Keeps the seek bar in step with the system music volume when it changes from outside the
     * app, for example through the volume keys.
     */
    public class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Setting progress here also fires onProgressChanged, which writes the same value back
            // to the music stream.
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume.setProgress(currentVolume);
        }
    }

}
