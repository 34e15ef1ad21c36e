// Stand-in for the Android Audio Recorder library's recording screen: records the microphone with
// AudioRecord into a 16-bit PCM WAV file at the given path; Record/Stop button, back cancels.
package cafe.adriel.androidaudiorecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioRecorderActivity extends Activity {
    static final String EXTRA_FILE_PATH = "filePath";
    static final String EXTRA_COLOR = "color";
    static final String EXTRA_SOURCE = "source";
    static final String EXTRA_CHANNEL = "channel";
    static final String EXTRA_CHANNEL_COUNT = "channelCount";
    static final String EXTRA_SAMPLE_RATE = "sampleRate";
    static final String EXTRA_AUTO_START = "autoStart";
    static final String EXTRA_KEEP_DISPLAY_ON = "keepDisplayOn";

    private String filePath;
    private int source, channel, channelCount, sampleRate;
    private Button button;
    private volatile boolean recording;
    private Thread recordThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        source = intent.getIntExtra(EXTRA_SOURCE, 0);
        channel = intent.getIntExtra(EXTRA_CHANNEL, 0);
        channelCount = intent.getIntExtra(EXTRA_CHANNEL_COUNT, 0);
        sampleRate = intent.getIntExtra(EXTRA_SAMPLE_RATE, 0);
        if (intent.getBooleanExtra(EXTRA_KEEP_DISPLAY_ON, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(intent.getIntExtra(EXTRA_COLOR, Color.BLACK));
        button = new Button(this);
        button.setText("Record");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single button does everything here. The first tap starts recording, and the
                // second tap stops it and returns RESULT_OK right away. The library's screen
                // instead also lets the user pause, play back or restart, and returns only when
                // the user saves.
                if (recordThread == null) {
                    startRecording();
                } else {
                    stopRecording();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        layout.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        if (intent.getBooleanExtra(EXTRA_AUTO_START, false)) {
            startRecording();
        }
    }

    @Override
    public void onBackPressed() {
        stopRecording();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    private void startRecording() {
        recording = true;
        button.setText("Stop");
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordToWav();
            }
        });
        recordThread.start();
    }

    /** Ends the loop and waits until the WAV sizes are written. */
    private void stopRecording() {
        recording = false;
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordThread = null;
        }
    }

    private void recordToWav() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT), 4096);
        AudioRecord audioRecord = null;
        RandomAccessFile file = null;
        try {
            audioRecord = new AudioRecord(source, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            file = new RandomAccessFile(filePath, "rw");
            file.setLength(0);
            file.write(wavHeader(0));
            byte[] buffer = new byte[bufferSize];
            long dataSize = 0;
            audioRecord.startRecording();
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                }
                file.write(buffer, 0, read);
                dataSize += read;
            }
            audioRecord.stop();
            file.seek(0);
            file.write(wavHeader(dataSize));
        } catch (Exception e) {
            Log.e("AudioRecorderActivity", "recording failed", e);
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** 44-byte header of a PCM WAV file holding dataSize bytes of 16-bit samples. */
    private byte[] wavHeader(long dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (36 + dataSize));
        header.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16);
        header.putShort((short) 1).putShort((short) channelCount).putInt(sampleRate);
        header.putInt(sampleRate * channelCount * 2).putShort((short) (channelCount * 2)).putShort((short) 16);
        header.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataSize);
        return header.array();
    }
}
