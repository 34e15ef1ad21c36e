// Stand-in for the Android Audio Recorder library's AudioChannel: the input channel layout.
package cafe.adriel.androidaudiorecorder.model;

import android.media.AudioFormat;

public enum AudioChannel {
    /**
     * Only stereo here, unlike the library, which also offers mono.
     */
    STEREO(AudioFormat.CHANNEL_IN_STEREO, 2);

    private final int channel;
    private final int channelCount;

    AudioChannel(int channel, int channelCount) {
        this.channel = channel;
        this.channelCount = channelCount;
    }

    public int getChannel() {
        return channel;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
