// Replacement for the audio library's StreamAudioPlayer, which no registry serves: one shared
// player that streams 16-bit mono PCM at 44100 Hz to android.media.AudioTrack.
package com.github.piasy.rxandroidaudio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public final class StreamAudioPlayer {
    private static final int SAMPLE_RATE = 44100;
    private static final StreamAudioPlayer INSTANCE = new StreamAudioPlayer();

    private AudioTrack audioTrack;

    private StreamAudioPlayer() {
    }

    public static StreamAudioPlayer getInstance() {
        return INSTANCE;
    }

    /** Opens the track and starts it; a player that is already open stays as it is. */
    public synchronized void init() {
        if (audioTrack != null) {
            return;
        }
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 2048), AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    /** Writes the first size bytes of data to the track; false when the player is not open. */
    public synchronized boolean play(byte[] data, int size) {
        return audioTrack != null && audioTrack.write(data, 0, size) == size;
    }

    public synchronized void release() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
