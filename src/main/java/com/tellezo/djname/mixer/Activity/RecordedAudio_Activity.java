/*
 * Previews a recorded clip and lets the user decide whether an FFmpeg echo filter is applied
 * before it becomes the second mix track. The four echo parameters live in static Const strings.
 * The parameter rows open Echo_Activity with "pp" 1 to 4, and onResume reads any changed values
 * back into the labels and rebuilds echostring. Play and Next both run AddEcho to write
 * EchoAudio.mp3, and the shared letItSpeak flag tells ExecuteFFMPEGBinary.onFinish whether to play
 * that file or close the screen. With the echo off or FFmpeg unsupported, Play and Next use the
 * raw recording. The back paths restore the default echo values and clear the second-track
 * statics.
 */
package com.tellezo.djname.mixer.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellezo.djname.mixer.R;
import com.tellezo.djname.mixer.audiomerger.CDialog;
import com.tellezo.djname.mixer.audiomerger.Const;

import java.io.File;
import java.io.IOException;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

public class RecordedAudio_Activity extends AppCompatActivity implements View.OnClickListener {
    Button next, playbtn;
    RelativeLayout back;
    String recordedPath, echoPath, echostring;
    /**
     * addEcho follows the switch, which starts checked. letItSpeak is true only while a Play
     * request's FFmpeg run is pending and is cleared once its output has been played.
     */
    boolean addEcho = true,letItSpeak = false;
    CheckBox echoswitch;
    FFmpeg ffmpeg;
    RelativeLayout ingain_rel, outgain_rel, delay_rel, decay_rel;
    TextView audioName, ingain_tv, outgain_tv, delay_tv, decay_tv;
    MediaPlayer mediaPlayer;
    LinearLayout echoParams;
    /**
     * Builds echostring from the Const values at construction time; onResume rebuilds it before
     * any click can use it.
     */
    public RecordedAudio_Activity() {
        echostring = "aecho=" + Const.inGain + ":" + Const.outGain + ":" + Const.delays + ":" + Const.decays;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded_audio);
        findViews();

        recordedPath = getIntent().getStringExtra("path");
        // Shows only the file name, the text after the last slash of the "path" extra.
        audioName.setText(recordedPath.substring(recordedPath.lastIndexOf("/") + 1));
        Log.d("recordedPath", "" + recordedPath);
        // The switch is checked before its listener is attached, so this call does not fire it;
        // addEcho already starts true to match.
        echoswitch.setChecked(true);
        echoswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any running preview is halted whenever the echo choice changes, since it may no
                // longer match the choice.
                if(mediaPlayer!=null){
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                addEcho = isChecked;
                if(addEcho){
                    echoParams.setVisibility(View.VISIBLE);
                }else {
                    echoParams.setVisibility(View.GONE);
                }
            }
        });
    }

    @SuppressLint("WrongConstant")
    private void findViews() {
        back = findViewById(R.id.back);
        next = findViewById(R.id.nextTV);
        audioName = findViewById(R.id.audioName);
        ingain_rel = findViewById(R.id.ingain_rel);
        ingain_tv = findViewById(R.id.ingain_tv);
        outgain_rel = findViewById(R.id.outgain_rel);
        outgain_tv = findViewById(R.id.outgain_tv);
        delay_rel = findViewById(R.id.delay_rel);
        delay_tv = findViewById(R.id.delay_tv);
        decay_rel = findViewById(R.id.decay_rel);
        decay_tv = findViewById(R.id.decay_tv);
        playbtn = findViewById(R.id.playbtn);
        // ffmpeg stays null when the device is not supported, and the echo is then skipped.
        if (FFmpeg.getInstance(this).isSupported()) {
            ffmpeg = FFmpeg.getInstance(this);
        } else {
            Toast.makeText(this, getString(R.string.error_ffmpeg), Toast.LENGTH_SHORT).show();
        }

        mediaPlayer = new MediaPlayer();

        echoswitch = findViewById(R.id.echoswitch);
        echoParams = findViewById(R.id.echoParams);
        // A single fixed output file that -y lets every FFmpeg run overwrite, for both Play and
        // Next.
        echoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/.Recordings/" + "EchoAudio.mp3";

        back.setOnClickListener(this);
        next.setOnClickListener(this);
        playbtn.setOnClickListener(this);
        ingain_rel.setOnClickListener(this);
        outgain_rel.setOnClickListener(this);
        delay_rel.setOnClickListener(this);
        decay_rel.setOnClickListener(this);

        ingain_tv.setText(Const.inGain);
        outgain_tv.setText(Const.outGain);
        delay_tv.setText(Const.delays);
        decay_tv.setText(Const.decays);
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and again on return from Echo_Activity, so the labels and echostring
        // pick up edited values; with the defaults echostring reads aecho=0.6:0.6:110:0.5.
        ingain_tv.setText(Const.inGain);
        outgain_tv.setText(Const.outGain);
        delay_tv.setText(Const.delays);
        decay_tv.setText(Const.decays);
        echostring = "aecho=" + Const.inGain + ":" + Const.outGain + ":" + Const.delays + ":" + Const.decays;
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Restores the default echo parameters so the next visit starts from them, and drops any
        // second track chosen here.
        Const.inGain = "0.6";
        Const.outGain = "0.6";
        Const.delays = "110";
        Const.decays = "0.5";
        echostring = "aecho=" + Const.inGain + ":" + Const.outGain + ":" + Const.delays + ":" + Const.decays;
        mediaPlayer.stop();
        MainActivity.music2Path =null;
        MainActivity.music2FileName =null;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (mediaPlayer!=null){
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                // The same reset as onBackPressed, done after halting any preview.
                Const.inGain = "0.6";
                Const.outGain = "0.6";
                Const.delays = "110";
                Const.decays = "0.5";
                echostring = "aecho=" + Const.inGain + ":" + Const.outGain + ":" + Const.delays + ":" + Const.decays;
                MainActivity.music2Path =null;
                MainActivity.music2FileName =null;
                finish();
                break;
            case R.id.nextTV:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }

                // music2Path points at the echo file before it is written. onFinish then closes
                // the screen, and onFailure clears the path again.
                if (addEcho && ffmpeg != null) {
                        CDialog.showLoading(RecordedAudio_Activity.this);
                    MainActivity.music2Path = echoPath;
                    new AddEcho().execute();
                } else {
                    // Without the echo, the unprocessed recording is handed over at once.
                    MainActivity.music2Path = recordedPath;
                    finish();
                }

                break;
            case R.id.playbtn:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Log.d("recordedPath", "" + recordedPath);
                if (addEcho && ffmpeg != null) {
                    CDialog.showLoading(RecordedAudio_Activity.this);
                    // This flag makes onFinish play the result instead of closing the screen.
                    letItSpeak = true;
                    new AddEcho().execute();
                } else {
                    Log.d("recordedPath", "IN ELSE:>>"+recordedPath);
                    // The old player is released and a fresh one built for each raw preview.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(recordedPath);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (Exception io) {
                        io.printStackTrace();
                    }
                }
                break;
            case R.id.ingain_rel:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent ingain = new Intent(RecordedAudio_Activity.this, Echo_Activity.class);
                // pp carries the row that was tapped: 1 in-gain, 2 out-gain, 3 delay, 4 decay.
                ingain.putExtra("pp", 1);
                Log.i("kk8", "onClick: " + ingain);
                startActivity(ingain);
                break;
            case R.id.outgain_rel:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent outgain = new Intent(RecordedAudio_Activity.this, Echo_Activity.class);
                outgain.putExtra("pp", 2);
                Log.i("kk9", "onClick: " + outgain);
                startActivity(outgain);
                break;
            case R.id.delay_rel:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent delay = new Intent(RecordedAudio_Activity.this, Echo_Activity.class);
                delay.putExtra("pp", 3);
                Log.i("kk7", "onClick: " + delay);
                startActivity(delay);
                break;
            case R.id.decay_rel:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent decay = new Intent(RecordedAudio_Activity.this, Echo_Activity.class);
                decay.putExtra("pp", 4);
                Log.i("kk6", "onClick: " + decay);
                startActivity(decay);
                break;

        }
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Asks the media scanner to index the given path so other apps can see it; MediaScan ignores
     * the result.
     */
    private void MakeSureFileWasCreatedThenMakeAvailable(File file) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.toString()}, null, new MediaScan());
    }

    @SuppressLint("StaticFieldLeak")
    private class AddEcho extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.d("ffmpegTesting", "" + echostring);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // -y overwrites echoPath, -map 0 keeps every input stream, -c:v copy passes any video
            // stream through unchanged, and -af applies the echo followed by volume=6.5. With the
            // defaults the filter is aecho=0.6:0.6:110:0.5,volume=6.5.
            String[] cmd = {"-y", "-i", recordedPath,
                    "-map", "0", "-c:v", "copy",
                    "-af", echostring + ",volume=6.5",
                    echoPath};
            // Results come back through the ExecuteFFMPEGBinary callbacks; this task returns
            // nothing, and onPostExecute adds no work.
            ffmpeg.execute(cmd, new ExecuteFFMPEGBinary());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private class MediaScan implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    }

    /**
     * Receives the FFmpeg run's outcome. onFinish decides, through letItSpeak, between previewing
     * the output and closing the screen.
     */
    private class ExecuteFFMPEGBinary extends ExecuteBinaryResponseHandler {
        @Override
        public void onFailure(String s) {
            CDialog.hideLoading();

            Log.d("ffmpegExecuting", "Failed :>> " + s);
            // After next, no echo file was made, so none is handed over.
            if (!letItSpeak) {
                MainActivity.music2Path = null;
                MainActivity.music2FileName = null;
            }
        }

        @Override
        public void onSuccess(String s) {
            Log.d("ffmpegExecuting", "Succeed :>> " + s);
        }

        @Override
        public void onProgress(String s) {
            Log.d("ffmpegExecuting", "onProgress :>> " + s);
        }

        @Override
        public void onStart() {
            Log.d("ffmpegExecuting", "started");
        }

        /**
         * Runs after both success and failure, so on failure it still plays whatever file is
         * already at echoPath, or closes with no second track.
         */
        @Override
        public void onFinish() {
            Log.d("ffmpegExecuting", "finished");
            CDialog.hideLoading();
            // For a Play request the echo file is previewed and the flag cleared. Otherwise the
            // run came from Next, and the screen closes with music2Path as Next or onFailure left
            // it.
            if(letItSpeak){
                try {
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(echoPath);
                    Log.d("ffmpegExecuting", "finished>>" + echoPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                letItSpeak = false;
            }else {
                finish();
            }
            // Asks the media scanner to index the app's top-level folder path after every run.
            MakeSureFileWasCreatedThenMakeAvailable(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/"+getString(R.string.app_name)));

        }
    }
}
