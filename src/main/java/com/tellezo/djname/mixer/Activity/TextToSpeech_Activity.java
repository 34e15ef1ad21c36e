/*
 * Turns typed text into speech, either previewing it or saving it to a hidden ".TextToSpeech"
 * folder under the app's folder on external storage, optionally passing the audio through an
 * FFmpeg echo filter. Echo settings live in the static Const fields, which Echo_Activity edits;
 * onResume reads them back into echostring. The main path is saveProcess synthesizing
 * SpeechAudio.mp3, then UtteranceListener.onDone, then AddEcho running FFmpeg into
 * EchoTextToSpeech.mp3, then ExecuteFFMPEGBinary.onFinish. letItSpeak separates a preview, which
 * plays the echo file and stays, from "next", which hands the path to MainActivity.music2Path and
 * music2FileName and finishes. Leaving with back clears that handover and restores the default
 * echo values.
 */
package com.tellezo.djname.mixer.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellezo.djname.mixer.R;
import com.tellezo.djname.mixer.audiomerger.CDialog;
import com.tellezo.djname.mixer.audiomerger.Const;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

public class TextToSpeech_Activity extends AppCompatActivity implements View.OnClickListener {

    TextToSpeech textToSpeech;

    RelativeLayout back;
    /**
     * Static but reset to 1 in onCreate. The seek bars map progress 0–20 to these values by
     * dividing by 10, so 1 sits mid-bar.
     */
    public static float speechRate = 1, pitch = 1;
    EditText speechText;
    Button next, speak_btn;
    CheckBox echoswitch;
    RelativeLayout ingain_rel,outgain_rel,delay_rel,decay_rel;
    TextView ingain_tv,outgain_tv,delay_tv,decay_tv;
    LinearLayout echoParams;
    SeekBar speechRateSB, pitchSB;
    File speechFile;
    FFmpeg ffmpeg;
    MediaPlayer mediaPlayer;
    String speech, speechPath;
    /**
     * addEcho mirrors the echo checkbox, which onCreate checks, so echo starts enabled. letItSpeak
     * is true only for a speak-button preview and decides what the completion callbacks do.
     */
    boolean addEcho = true, letItSpeak = false;
    /**
     * FFmpeg aecho filter text. With the values back restores it reads "aecho=0.6:0.6:110:0.5". It
     * is rebuilt in onResume and on back, so edits made in Echo_Activity take effect after
     * returning.
     */
    String echostring =
            "aecho="+Const.inGain+":"+Const.outGain+":"+Const.delays+":"+Const.decays;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textto_speek);
        findViews();
        Log.d("ffmpegTesting",""+echostring);

        pitch = 1;
        speechRate = 1;
        // Engine setup is asynchronous; the language is set only in TtsInitListener, and only once
        // init does not report ERROR.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TtsInitListener());
        speechRateSB.setMax(20);
        // The cast applies before the multiply. With the rate just set to 1 this gives progress
        // 10, the middle of the 0–20 range.
        speechRateSB.setProgress((int) speechRate * 10);
        speechRateSB.setOnSeekBarChangeListener(new SpeechRateSeekListener());
        pitchSB.setMax(20);
        pitchSB.setProgress((int) pitch * 10);
        pitchSB.setOnSeekBarChangeListener(new PitchSeekListener());
        echoswitch.setChecked(true);
        echoswitch.setOnCheckedChangeListener(new EchoSwitchListener());
    }

    private void findViews() {
        back = findViewById(R.id.back);
        next = findViewById(R.id.nextTV);
        speechText = findViewById(R.id.speech_text);
        speechRateSB = findViewById(R.id.speechRateSB);
        pitchSB = findViewById(R.id.pitchSB);
        speak_btn = findViewById(R.id.speakbtn);
        ingain_rel = findViewById(R.id.ingain_rel);
        ingain_tv = findViewById(R.id.ingain_tv);
        outgain_rel = findViewById(R.id.outgain_rel);
        outgain_tv = findViewById(R.id.outgain_tv);
        delay_rel = findViewById(R.id.delay_rel);
        delay_tv = findViewById(R.id.delay_tv);
        decay_rel = findViewById(R.id.decay_rel);
        decay_tv = findViewById(R.id.decay_tv);
        echoswitch = findViewById(R.id.echoswitch);
        echoParams = findViewById(R.id.echoParams);
        // Created here so that the stop and reset calls in onResume and the click handlers always
        // have a player to act on.
        mediaPlayer = new MediaPlayer();

        // When FFmpeg is not supported, ffmpeg stays null. Every echo path checks for that and
        // falls back to the plain synthesized file.
        if (FFmpeg.getInstance(this).isSupported())
            ffmpeg = FFmpeg.getInstance(TextToSpeech_Activity.this);
        else
            Toast.makeText(this, getString(R.string.error_ffmpeg), Toast.LENGTH_SHORT).show();

        back.setOnClickListener(this);
        next.setOnClickListener(this);
        speak_btn.setOnClickListener(this);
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
        ingain_tv.setText(Const.inGain);
        outgain_tv.setText(Const.outGain);
        delay_tv.setText(Const.delays);
        decay_tv.setText(Const.decays);

        // Returning from Echo_Activity brings changed Const values, so the filter string is
        // rebuilt and any running preview is stopped.
        echostring ="aecho="+Const.inGain+":"+Const.outGain+":"+Const.delays+":"+Const.decays;
        mediaPlayer.stop();

        super.onResume();
    }

    class TtsInitListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            Log.d("ttsStatus", "" + status);
            if (status != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(Locale.UK);
            }
        }
    }

    class PitchSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // For example, progress 15 gives pitch 1.5 and progress 0 gives 0.
            pitch = progress / 10f;
            Log.i("speechRate1", "onProgressChanged: " + pitch);
            textToSpeech.setPitch(pitch);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    class SpeechRateSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Same mapping as pitch: progress 5 gives half speed, 0.5.
            speechRate = progress / 10f;
            Log.i("speechRate", "onProgressChanged: " + speechRate);
            textToSpeech.setSpeechRate(speechRate);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private void saveProcess() {
        // Text that is blank or only whitespace is rejected with an error on the field, and
        // nothing is written.
        if (speechText.getText().toString().trim().isEmpty()) {
            speechText.setError(getString(R.string.error_text));
            return;
        }

        speech = speechText.getText().toString();
        File sdCard = Environment.getExternalStorageDirectory();
        String baseLocation = getResources().getString(R.string.app_name);
        File speechDirectory = new File(sdCard, "/" + baseLocation + "/" + ".TextToSpeech");

        if (!speechDirectory.exists()) {
            speechDirectory.mkdirs();

        }
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + getResources().getString(R.string.app_name) + "/" + ".TextToSpeech";
        // The synthesized file always has the same name, so each run overwrites the previous one.
        speechFile = new File(path + "/", "SpeechAudio.mp3");
        // The loading dialog stays up until onError, the no-echo branch of onDone or the FFmpeg
        // callbacks hide it.
        CDialog.showLoading(TextToSpeech_Activity.this);
        // The listener is attached before synthesis so that onDone can start the echo step or
        // finish the screen.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceListener());

        // API 21+ takes a File and an utterance id. Older APIs need the id in the params map, or
        // progress callbacks would not report this utterance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            textToSpeech.synthesizeToFile(speech,null,speechFile,"utteranceId");
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"utteranceId");
            textToSpeech.synthesizeToFile(speech,params,speechFile.getPath());
        }
    }

    class EchoSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Changing the echo setting stops any preview, since it may no longer match what will
            // be saved.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            addEcho = isChecked;
            if (addEcho)
                echoParams.setVisibility(View.VISIBLE);
            else
                echoParams.setVisibility(View.GONE);
        }
    }

    class UtteranceListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
            Log.d("speechTest", "started");
        }

        @Override
        public void onDone(String utteranceId) {
            // execute runs onPreExecute before it returns, so speechPath already holds the echo
            // file path when it is copied to MainActivity here.
            if (addEcho && ffmpeg != null) {
                Log.d("speechTest", "elseee");
                new AddEcho().execute();
                MainActivity.music2Path = speechPath;
                MainActivity.music2FileName = MainActivity.music2Path.substring(MainActivity.music2Path.lastIndexOf("/") + 1);
            } else {
                // A preview without echo used speak() directly, so only the "next" path gets here
                // and hands over the raw file, then releases the engine and player and closes.
                if (!letItSpeak) {
                    Log.d("speechTest", "ifff");
                    MainActivity.music2Path = speechFile.getAbsolutePath();
                    MainActivity.music2FileName = MainActivity.music2Path.substring(MainActivity.music2Path.lastIndexOf("/") + 1);
                    CDialog.hideLoading();
                    textToSpeech.shutdown();
                    mediaPlayer.release();
                    finish();
                }
            }
            Log.d("speechTest", "done");
        }

        @Override
        public void onError(String utteranceId) {
            Log.d("speechTest", "error:" + utteranceId);
            // Only the dialog is hidden; the activity stays open so the user can try again.
            CDialog.hideLoading();
        }
    }

    private class ExecuteFFMPEGBinary extends ExecuteBinaryResponseHandler {
        @Override
        public void onFailure(String s) {
            CDialog.hideLoading();
            Log.d("ffmpegExecuting", "Failed :>> " + s);
            // No echo file was made, so none is handed over.
            MainActivity.music2Path = null;
            MainActivity.music2FileName = null;
        }

        @Override
        public void onSuccess(String s) {
            Log.d("ffmpegExecuting", "Succeed :>> " + s);
        }

        @Override
        public void onProgress(String message) {
            Log.d("ffmpegExecuting", "onProgress :>> " + message);
        }

        @Override
        public void onStart() {
            Log.d("ffmpegExecuting", "started");
        }

        @Override
        public void onFinish() {
            Log.d("ffmpegExecuting", "finished");
            CDialog.hideLoading();
            if (letItSpeak) {
                try {
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(speechPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                letItSpeak = false;
            } else {
                textToSpeech.shutdown();
                finish();
            }
            // The whole app folder is scanned so the media store picks up the newly written audio.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            String baseLocation = getString(R.string.app_name);
            File appFolder = new File(path + "/" + baseLocation);
            MakeSureFileWasCreatedThenMakeAvailable(appFolder);
        }
    }

    private class MediaScan implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    }

    private void MakeSureFileWasCreatedThenMakeAvailable(File filelocation) {
        // Asks the media scanner to index the given path; the MediaScan callback ignores the
        // result.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{
                        filelocation.toString()},
                null, new MediaScan());
    }

    @SuppressLint("StaticFieldLeak")
    private class AddEcho extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.d("ffmpegTesting",""+echostring);
            // The fixed echo output is deleted first, because the command carries no overwrite
            // flag and the new file must replace the old one.
            speechPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + getResources().getString(R.string.app_name) + "/.TextToSpeech/EchoTextToSpeech.mp3";
            if (checkPathAvailability(speechPath))
                new File(speechPath).delete();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Reads the synthesized file, keeps all streams, and copies any video stream
            // unchanged. It applies echo and then volume x6.5, for example "-af
            // aecho=0.6:0.6:110:0.5,volume=6.5", and writes to speechPath.
            String[] cmd = new String[]{
                    "-i", speechFile.getAbsolutePath(),
                    "-map", "0", "-c:v", "copy","-af", echostring+",volume=6.5", speechPath};
            // execute returns at once, so this task ends before FFmpeg does; results arrive
            // through ExecuteFFMPEGBinary.
            ffmpeg.execute(cmd, new ExecuteFFMPEGBinary());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private boolean checkPathAvailability(String file) {
        File mFile = new File(file);
        return mFile.exists();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back restores the default echo values and clears the handed-over path, so
        // MainActivity receives no second track from this screen.
        Const.inGain = "0.6";
        Const.outGain = "0.6";
        Const.delays = "110";
        Const.decays = "0.5";
        echostring ="aecho="+Const.inGain+":"+Const.outGain+":"+Const.delays+":"+Const.decays;
        textToSpeech.stop();
        textToSpeech.shutdown();
        mediaPlayer.stop();
        MainActivity.music2Path = null;
        MainActivity.music2FileName = null;
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:

                // Same reset as system back, but it also releases the player before closing.
                Const.inGain = "0.6";
                Const.outGain = "0.6";
                Const.delays = "110";
                Const.decays = "0.5";
                echostring ="aecho="+Const.inGain+":"+Const.outGain+":"+Const.delays+":"+Const.decays;
                textToSpeech.stop();
                textToSpeech.shutdown();
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
                MainActivity.music2Path = null;
                MainActivity.music2FileName = null;
                finish();
                break;

            case R.id.nextTV:
                // "Next" stops any speech, checks the text, and clears letItSpeak, so the
                // completion callbacks hand over the file and close the screen.
                if (textToSpeech.isSpeaking())
                    textToSpeech.stop();
                if (speechText.getText().toString().trim().isEmpty())
                    speechText.setError(getString(R.string.error_text));
                else {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                    letItSpeak = false;
                    saveProcess();
                }
                break;

            case R.id.decay_rel:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                // Each echo row opens Echo_Activity with "pp": 1 for input gain, 2 for output
                // gain, 3 for delay and 4 for decay, after stopping playback.
                Intent i4=new Intent(TextToSpeech_Activity.this,Echo_Activity.class);
                i4.putExtra("pp",4);
                startActivity(i4);
                break;

            case R.id.delay_rel:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent i3=new Intent(TextToSpeech_Activity.this,Echo_Activity.class);
                i3.putExtra("pp",3);
                startActivity(i3);
                break;

            case R.id.ingain_rel:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent i=new Intent(TextToSpeech_Activity.this,Echo_Activity.class);
                i.putExtra("pp",1);
                startActivity(i);

                break;

            case R.id.outgain_rel:

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent i2=new Intent(TextToSpeech_Activity.this,Echo_Activity.class);
                i2.putExtra("pp",2);
                startActivity(i2);

                break;

            case R.id.speakbtn:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                if (textToSpeech.isSpeaking())
                    textToSpeech.stop();
                // Set before the empty check, so a rejected preview still leaves letItSpeak true
                // until "next" clears it.
                letItSpeak = true;
                if (speechText.getText().toString().trim().isEmpty()) {
                    speechText.setError(getString(R.string.error_text));
                    return;
                }
                // Echo needs a file for FFmpeg, so the preview goes through saveProcess; without
                // echo (or without FFmpeg) it speaks directly.
                if (addEcho && ffmpeg != null) {
                    Log.i("textToSpeech", "onClick: " + textToSpeech);

                    saveProcess();
                }
                else {
                    speech = speechText.getText().toString();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        textToSpeech.speak(speech, TextToSpeech.QUEUE_FLUSH, null, "utteranceId");
                    else
                        textToSpeech.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
                }
                break;
        }
    }

}
