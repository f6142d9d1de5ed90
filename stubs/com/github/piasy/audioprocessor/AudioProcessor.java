// Replacement for the audio library's AudioProcessor, which no registry serves: a small pitch
// changer for 16-bit little-endian mono PCM. Each chunk is read back at `ratio` times its speed,
// wrapping round to its start, so the pitch is scaled by ratio while the chunk keeps its length.
package com.github.piasy.audioprocessor;

public class AudioProcessor {
    /** Samples faded across where the read position wraps round, to hide the seam. */
    private static final int FADE = 64;

    public AudioProcessor(int bufferSize) {
    }

    public byte[] process(float ratio, byte[] input, int sampleRate) {
        byte[] output = input.clone();
        int samples = input.length / 2;
        if (ratio == 1f || samples < 2) {
            return output;
        }
        int fade = Math.min(FADE, samples / 4);
        int period = samples - fade;
        for (int n = 0; n < samples; n++) {
            double travelled = n * (double) ratio;
            double position = travelled % period;
            double value = sampleAt(input, position, samples);
            if (travelled >= period && position < fade) {
                // Just after a wrap, fade in from the samples that follow where the read was.
                double weight = position / fade;
                value = value * weight + sampleAt(input, position + period, samples) * (1 - weight);
            }
            short sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
            output[2 * n] = (byte) sample;
            output[2 * n + 1] = (byte) (sample >> 8);
        }
        return output;
    }

    /** The sample at a fractional position, linearly interpolated; positions wrap round. */
    private static double sampleAt(byte[] pcm, double position, int samples) {
        int index = (int) Math.floor(position);
        double fraction = position - index;
        double a = sample(pcm, Math.floorMod(index, samples));
        double b = sample(pcm, Math.floorMod(index + 1, samples));
        return a + (b - a) * fraction;
    }

    private static int sample(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
    }
}
