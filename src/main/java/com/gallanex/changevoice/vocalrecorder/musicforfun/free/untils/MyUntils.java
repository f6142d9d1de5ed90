/*
 * Holds static helpers for formatting a duration, building the effect list, adding an echo to or
 * reversing byte buffers of audio, and wrapping raw PCM bytes in a WAV file. rawToWave writes a
 * fixed 44-byte header through the little-endian writeInt, writeShort and writeString helpers. It
 * then appends the whole raw file as read by fullyReadFileToBytes. None of the helpers keeps
 * state, so they can be called in any order.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free.untils;

import com.gallanex.changevoice.vocalrecorder.musicforfun.free.R;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.item.ItemAction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class MyUntils {

    /**
     * Hours appear only when nonzero and are not padded, while minutes and seconds always get two
     * digits. For example, 3725 gives h=1, m=2, s=5 and so "1:02:05", and 125 gives "02:05".
     */
    public static String long2String(long seconds) {
        String time = "";
        long h = seconds / 3600;
        if (h > 0) {
            time += h + ":";
        }
        long m = seconds / 60 % 60;
        if (m > 9) {
            time += m + ":";
        } else {
            time += "0" + m + ":";
        }
        long s = seconds % 60;
        if (s > 9) {
            time += s;
        } else {
            time += "0" + s;
        }
        return time;
    }

    /**
     * Builds a new list of 23 entries on each call, so changes to one returned list do not touch
     * another. The order of the entries sets the positions the adapter reports.
     */
    public static ArrayList<ItemAction> getArr() {
        ArrayList<ItemAction> items = new ArrayList<>();
        items.add(new ItemAction(R.drawable.normal, "Normal"));
        items.add(new ItemAction(R.drawable.hh_drunk, "Drunk"));
        items.add(new ItemAction(R.drawable.hh_cave, "Cave"));
        items.add(new ItemAction(R.drawable.hh_monster, "Monster"));
        items.add(new ItemAction(R.drawable.squirrel, "Squirrel"));
        items.add(new ItemAction(R.drawable.hh_helium, "Helium"));
        items.add(new ItemAction(R.drawable.hh_hexafluoride, "Hexafluoride"));
        items.add(new ItemAction(R.drawable.smurf, "Smurf"));
        items.add(new ItemAction(R.drawable.robot, "Robot"));
        items.add(new ItemAction(R.drawable.hh_chorus, "Chorus"));
        items.add(new ItemAction(R.drawable.hh_death, "Death"));
        items.add(new ItemAction(R.drawable.hh_fast, "Fast"));
        items.add(new ItemAction(R.drawable.hh_backwards, "Backwards"));
        items.add(new ItemAction(R.drawable.hh_kid, "Kid"));
        items.add(new ItemAction(R.drawable.hh_alien, "Alien"));
        items.add(new ItemAction(R.drawable.hh_bathroom, "Bathroom"));
        items.add(new ItemAction(R.drawable.hh_bee, "Bee"));
        items.add(new ItemAction(R.drawable.oldradio, "Old radio"));
        items.add(new ItemAction(R.drawable.hh_underwater, "Underwater"));
        items.add(new ItemAction(R.drawable.hh_fan, "Fan"));
        items.add(new ItemAction(R.drawable.spacestation, "Space station"));
        items.add(new ItemAction(R.drawable.hh_lowbattery, "Low battery"));
        items.add(new ItemAction(R.drawable.hh_wolf, "Wolf"));
        return items;
    }

    /**
     * Works on single bytes, so delaySamples is a byte offset. A delay longer than data leaves
     * silence between the signal and its echo. Example: 10 bytes with delay 4 gives 14 bytes.
     * Bytes 0-3 are copied, 4-9 are data[i] plus half of data[i-4], and 10-13 are half of
     * data[6..9].
     */
    public static byte[] echoEffect(byte[] data, int delaySamples) {
        float decayFactor = 0.5f;
        byte[] echo = new byte[data.length + delaySamples];

        int i = 0;
        for (; i < delaySamples; i++) {
            echo[i] = i < data.length ? data[i] : 0;
        }
        int j;
        // j trails i by exactly delaySamples, so each byte gains half of the byte delaySamples
        // earlier. The sum is cast to byte and wraps on overflow, so 100 + 50 = 150 becomes -106.
        for (j = 0; i < data.length; i++, j++) {
            echo[i] = (byte) (data[i] + (int) (data[j] * decayFactor));
        }
        // tail of the echo past the end of the original data
        for (; j < data.length; j++, i++) {
            echo[i] = (byte) (data[j] * decayFactor);
        }
        return echo;
    }

    /**
     * Swaps two-byte pairs from both ends inward while keeping the byte order inside each pair, so
     * 16-bit samples come out in reverse order. For 8 bytes, the pair 0-1 swaps with 6-7 and the
     * pair 2-3 swaps with 4-5. For an even length that is not a multiple of four, the middle pair
     * swaps with itself.
     */
    public static void reverse(byte[] data) {
        if (data == null) {
            return;
        }
        int end = data.length - 1;
        for (int i = 0; i < data.length / 2; i += 2) {
            byte b = data[end - 1];
            data[end - 1] = data[i];
            data[i] = b;
            b = data[end];
            data[end] = data[i + 1];
            data[i + 1] = b;
            end -= 2;
        }
    }

    public static void rawToWave(final File rawFile, final File waveFile) throws IOException {

        byte[] rawData = new byte[(int) rawFile.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(rawFile))) {
            input.read(rawData);
        }

        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(waveFile))) {
            // WAVE header
            writeString(output, "RIFF"); // chunk id
            // The chunk size counts everything after this field: 36 more header bytes plus the
            // data. So 1000 raw bytes give 1036 here and a 1044-byte file.
            writeInt(output, 36 + rawData.length); // chunk size
            writeString(output, "WAVE"); // format
            writeString(output, "fmt "); // subchunk 1 id
            writeInt(output, 16); // subchunk 1 size
            writeShort(output, (short) 1); // audio format (1 = PCM)
            writeShort(output, (short) 1); // number of channels
            // The header declares mono 16-bit audio at 44100 Hz, so the byte rate is 44100 × 2 =
            // 88200 and each frame takes 2 bytes. The raw bytes are written unchanged, so they
            // must already have this layout.
            writeInt(output, 44100); // sample rate
            writeInt(output, 44100 * 2); // byte rate
            writeShort(output, (short) 2); // block align
            writeShort(output, (short) 16); // bits per sample
            writeString(output, "data"); // subchunk 2 id
            writeInt(output, rawData.length); // subchunk 2 size
            short[] shorts = new short[rawData.length / 2];
            ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            ByteBuffer bytes = ByteBuffer.allocate(shorts.length * 2);
            for (short s : shorts) {
                bytes.putShort(s);
            }
            output.write(fullyReadFileToBytes(rawFile));
        }
    }

    /**
     * FileInputStream.read may return fewer bytes than requested. The loop keeps reading into a
     * scratch buffer and copies each chunk to the next free offset until all size bytes are in
     * place.
     */
    private static byte[] fullyReadFileToBytes(File f) throws IOException {
        int size = (int) f.length();
        byte[] bytes = new byte[size];
        byte[] tmpBuff = new byte[size];
        try (FileInputStream fis = new FileInputStream(f)) {
            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        }
        return bytes;
    }

    // little-endian format
    private static void writeInt(final DataOutputStream output, final int value) throws IOException {
        // DataOutputStream.write(int) keeps only the low 8 bits, so shifting by 0, 8, 16 and 24
        // emits the bytes lowest first. For example, 44100 (0xAC44) is written as 44 AC 00 00.
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    // little-endian format
    private static void writeShort(final DataOutputStream output, final short value) throws IOException {
        // Uses the same lowest-byte-first scheme over two bytes, so 16 is written as 10 00.
        output.write(value >> 0);
        output.write(value >> 8);
    }

    private static void writeString(final DataOutputStream output, final String value) throws IOException {
        // Each char is written as its low byte only, so a four-letter ASCII id such as "RIFF"
        // takes exactly four bytes.
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }
}
