/*
 * Drives the effects screen under Robolectric against a recording written before each test. Each
 * test opens ActionActivity with a path, taps a row's play or save icon, and checks icons,
 * dialogs, toasts, started activities and the bytes that reach ShadowAudioTrack. The speaker
 * listener copies every written chunk into played and then holds the playback thread on goOn. This
 * lets a test stop playback while only the first chunk is out, and then count what got through.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The effects screen lists, previews and saves the recording's effects. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {
    /**
     * These are adapter positions, passed to row() to scroll to a row and tap it.
     */
    private static final int NORMAL = 0;
    private static final int DRUNK = 1;
    private static final int HELIUM = 5;

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final CountDownLatch firstChunkHeard = new CountDownLatch(1);
    private final CountDownLatch goOn = new CountDownLatch(1);
    /**
     * This runs on the playback thread for every AudioTrack write. goOn stays closed until a test
     * or unplug counts it down, so only writes before that wait. Once it is open, await returns at
     * once and later chunks flow straight through.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        // playedSize reads this buffer from the test thread, hence the lock on both sides.
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        firstChunkHeard.countDown();
        try {
            goOn.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };
    private File recording;
    private byte[] pcm;

    @Before
    public void recordVoice() throws Exception {
        // This is the folder RecordTest records audio1.pcm into, so the screen finds the file
        // where a real recording would be.
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/data");
        dir.mkdirs();
        // The buffer is 24 × 2048 bytes, that is 24576 little-endian 16-bit samples of a sine. The
        // tests expect the first write to be exactly 2048 bytes of it.
        pcm = new byte[24 * 2048];
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < pcm.length / 2; i++) {
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0)));
        }
        recording = new File(dir, "audio1.pcm");
        Files.write(recording.toPath(), pcm);
        // ShadowAudioTrack listeners are registered statically, so unplug must remove this one or
        // later tests would still feed it.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void unplug() {
        // goOn is released before removing the listener, so a playback thread parked in it
        // finishes instead of sitting out its 5 s timeout.
        goOn.countDown();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private ActionActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class).putExtra("data", path);
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static void settle() {
        // Runs main-looper tasks due within 50 ms of virtual time, so posted UI updates such as
        // icon changes land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static View row(ActionActivity activity, int position, int view) {
        RecyclerView list = activity.findViewById(R.id.list);
        // A RecyclerView binds holders only for laid-out rows. Scrolling first keeps
        // findViewHolderForAdapterPosition from returning null for an off-screen position.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(view);
    }

    private static int icon(ActionActivity activity, int position) {
        // Compares resource ids: R.drawable.ic_pause while a preview plays, R.drawable.ic_play
        // otherwise.
        return shadowOf(((ImageView) row(activity, position, R.id.im_play)).getDrawable()).getCreatedFromResId();
    }

    private int playedSize() {
        synchronized (played) {
            return played.size();
        }
    }

    @Test
    public void listsTheEffectsAndFinishesWithoutARecording() {
        ActionActivity activity = open(recording.getPath());
        assertFalse(activity.isFinishing());
        assertEquals(23, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        // The screen must finish for a null path and for a path naming a directory rather than a
        // file.
        assertTrue(open(null).isFinishing());
        assertTrue(open(recording.getParent()).isFinishing());
    }

    @Test
    public void previewPlaysTheEffectUntilItEndsOrIsTappedAgain() throws Exception {
        ActionActivity activity = open(recording.getPath());

        // The listener holds playback after the first chunk, so the pause icon is checked
        // mid-play.
        row(activity, NORMAL, R.id.im_play).performClick();
        assertTrue(firstChunkHeard.await(5, TimeUnit.SECONDS));
        settle();
        assertEquals(R.drawable.ic_pause, icon(activity, NORMAL));
        // The second tap comes before goOn opens, so the stop must take effect with only the held
        // 2048 bytes written.
        row(activity, NORMAL, R.id.im_play).performClick();
        settle();
        assertEquals(R.drawable.ic_play, icon(activity, NORMAL));
        goOn.countDown();
        Thread.sleep(200);
        assertEquals(2048, playedSize());

        // With goOn open nothing holds playback. The loop polls up to 500 rounds of 10 ms for the
        // icon to flip back on its own when the preview ends.
        row(activity, NORMAL, R.id.im_play).performClick();
        int waited = 0;
        do {
            Thread.sleep(10);
            settle();
        } while (icon(activity, NORMAL) != R.drawable.ic_play && ++waited < 500);
        assertEquals(R.drawable.ic_play, icon(activity, NORMAL));
        // played holds the 2048 bytes of the stopped run, then the whole second run. Skipping 2048
        // bytes must leave the recording unchanged by NORMAL.
        byte[] all = played.toByteArray();
        assertArrayEquals(pcm, Arrays.copyOfRange(all, 2048, all.length));
    }

    @Test
    public void aPitchEffectStopsWhenTappedAgain() throws Exception {
        ActionActivity activity = open(recording.getPath());

        // This is the same hold, tap and release check as above, applied to the HELIUM row.
        row(activity, HELIUM, R.id.im_play).performClick();
        assertTrue(firstChunkHeard.await(5, TimeUnit.SECONDS));
        row(activity, HELIUM, R.id.im_play).performClick();
        goOn.countDown();
        Thread.sleep(200);
        assertEquals(2048, playedSize());
    }

    @Test
    public void closingTheScreenStopsThePreview() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class).putExtra("data", recording.getPath());
        ActivityController<ActionActivity> screen = Robolectric.buildActivity(ActionActivity.class, intent).setup();
        settle();

        row(screen.get(), NORMAL, R.id.im_play).performClick();
        assertTrue(firstChunkHeard.await(5, TimeUnit.SECONDS));
        // Here teardown, not a tap, must stop the preview held in the listener.
        screen.pause().stop().destroy();
        goOn.countDown();
        Thread.sleep(200);
        assertEquals(2048, playedSize());
    }

    @Test
    public void aSaveThatCannotWriteClosesItsDialogAndSaysSo() throws Exception {
        // The source is placed outside the data folder, which is then removed. The recording is
        // deleted first because File.delete fails on a non-empty folder.
        File voice = new File(Environment.getExternalStorageDirectory(), "voice.pcm");
        Files.write(voice.toPath(), pcm);
        recording.delete();
        recording.getParentFile().delete();
        ActionActivity activity = open(voice.getPath());

        row(activity, NORMAL, R.id.im_save).performClick();
        // This is the save's loading dialog. The loop allows up to 5 s of real time for the save
        // to finish in the background.
        Dialog loading = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && loading.isShowing(); i++) {
            Thread.sleep(10);
            settle();
        }
        assertFalse(loading.isShowing());
        assertEquals("Save fail", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveWritesTheEffectAsAWavFileAndOpensTheSavedList() throws Exception {
        ActionActivity activity = open(recording.getPath());

        // The dialog must be up straight after the tap, since the save has not finished yet.
        row(activity, DRUNK, R.id.im_save).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            settle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(loading.isShowing());

        // Saves land in the app_name folder at the storage root, the folder ListTest reads. One
        // tap gives one file named Drunk_ plus digits.
        File[] saved = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Drunk_\\d+\\.m4a"));
        byte[] wav = Files.readAllBytes(saved[0].toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 is the length minus 8, and the data size at 40 is the length
        // minus 44, so the samples start at byte 44.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(wav.length - 44, header.getInt(40));
        // Drunk is expected to repeat every 16-bit sample once: s0, s1 become s0, s0, s1, s1. For
        // i = 2, pcm[2] and pcm[3] land at 4 and 5 and again at 6 and 7.
        byte[] drunk = new byte[2 * pcm.length];
        for (int i = 0; i < pcm.length; i += 2) {
            drunk[2 * i] = drunk[2 * i + 2] = pcm[i];
            drunk[2 * i + 1] = drunk[2 * i + 3] = pcm[i + 1];
        }
        assertArrayEquals(drunk, Arrays.copyOfRange(wav, 44, wav.length));
    }
}
