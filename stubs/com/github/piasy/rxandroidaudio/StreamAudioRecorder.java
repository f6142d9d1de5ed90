// Replacement for the audio library's StreamAudioRecorder, which no registry serves: one shared
// recorder over android.media.AudioRecord (microphone, 44100 Hz, mono, 16-bit PCM) that reads
// 2048-byte chunks on its own thread and hands each to the callback.
package com.github.piasy.rxandroidaudio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public final class StreamAudioRecorder {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHUNK_SIZE = 2048;
    private static final StreamAudioRecorder INSTANCE = new StreamAudioRecorder();

    private volatile boolean recording;
    private Thread thread;

    private StreamAudioRecorder() {
    }

    public static StreamAudioRecorder getInstance() {
        return INSTANCE;
    }

    /**
     * Starts reading the microphone; false when it is already recording. A microphone that can't
     * be opened or read reports onError, like the data, on the recorder's thread.
     */
    public synchronized boolean start(AudioDataCallback callback) {
        if (recording) {
            return false;
        }
        recording = true;
        thread = new Thread(() -> record(callback), "StreamAudioRecorder");
        thread.start();
        return true;
    }

    /** Stops reading and waits for the last chunk to be handed on. */
    public synchronized void stop() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void record(AudioDataCallback callback) {
        int bufferSize = Math.max(CHUNK_SIZE, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord audioRecord = null;
        boolean failed = false;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            failed = audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING;
            byte[] chunk = new byte[CHUNK_SIZE];
            while (recording && !failed) {
                int read = audioRecord.read(chunk, 0, CHUNK_SIZE);
                if (read > 0) {
                    callback.onAudioData(chunk, read);
                } else if (read < 0) {
                    failed = true;
                }
            }
        } catch (RuntimeException e) {
            failed = true;
        } finally {
            recording = false;
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
        }
        if (failed) {
            callback.onError();
        }
    }

    public interface AudioDataCallback {
        void onAudioData(byte[] data, int size);

        void onError();
    }
}
