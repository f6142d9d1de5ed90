/*
 * Plain JUnit checks of the byte and text helpers in MyUntils against values worked out by hand.
 * TemporaryFolder supplies fresh files that are deleted after each test.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.gallanex.changevoice.vocalrecorder.musicforfun.free.untils.MyUntils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules that the effects and the saved files rest on. */
public class MyUntilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void echoAddsHalfTheSignalDelayedAndLengthensItByTheDelay() {
        byte[] data = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
        // The first 4 bytes copy through. From index 4 each byte adds half of the byte 4 before it
        // (50 + 10/2 = 55; 100 + 60/2 = 130, shown as a byte). The 4 extra bytes are halves of the
        // last four inputs, 70/2 = 35 up to 100/2 = 50.
        byte[] expected = {10, 20, 30, 40, 55, 70, 85, 100, 115, (byte) 130, 35, 40, 45, 50};
        assertArrayEquals(expected, MyUntils.echoEffect(data, 4));
        // Input shorter than the delay: the gap is zero-filled before the halves 5 and 10, so the
        // length is 2 + 4.
        assertArrayEquals(new byte[]{10, 20, 0, 0, 5, 10}, MyUntils.echoEffect(new byte[]{10, 20}, 4));
    }

    @Test
    public void reverseKeepsEachSampleWhole() {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        MyUntils.reverse(data);
        // Reversal works by 2-byte sample and keeps each pair's byte order, so {9,10} comes first
        // and {1,2} last.
        assertArrayEquals(new byte[]{9, 10, 7, 8, 5, 6, 3, 4, 1, 2}, data);
    }

    @Test
    public void rawToWaveWritesAPcmHeaderBeforeTheData() throws Exception {
        byte[] pcm = new byte[3000];
        Arrays.fill(pcm, (byte) 7);
        File raw = folder.newFile("audio.pcm");
        File wave = folder.newFile("Normal_1.m4a");
        Files.write(raw.toPath(), pcm);

        MyUntils.rawToWave(raw, wave);

        byte[] wav = Files.readAllBytes(wave.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // These are the standard 44-byte PCM WAV header fields: RIFF size 36 + data, a 16-byte fmt
        // chunk, format 1, one channel, 44100 Hz, 88200 bytes per second, 2-byte frames of 16
        // bits, then the data size.
        assertEquals(36 + pcm.length, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(44100 * 2, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(pcm.length, header.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void long2StringShowsMinutesAndSecondsAndHoursOnlyWhenThereAreAny() {
        assertEquals("00:00", MyUntils.long2String(0));
        // The input is seconds: 65 is 1 min 5 s and 3725 is 1 h 2 min 5 s. The hour field is not
        // zero-padded.
        assertEquals("01:05", MyUntils.long2String(65));
        assertEquals("10:59", MyUntils.long2String(659));
        assertEquals("1:02:05", MyUntils.long2String(3725));
    }
}
