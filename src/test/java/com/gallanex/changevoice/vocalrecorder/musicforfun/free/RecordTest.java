/*
 * Drives MainActivity under Robolectric with a scripted microphone installed by speak. A tap on
 * im_voice starts recording into audio1.pcm in the app's data folder. A second tap stops it and
 * opens the effects screen with that path. Tests poll the file's length in real time, since the
 * bytes arrive apart from the main looper. answer() replays a permission dialog's reply, and the
 * static source is cleared after each test.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.skyfishjy.library.RippleBackground;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Record from the microphone into audio1.pcm, and open the saved list. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-thread work so the screen is settled before a test taps.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The system's answer to the last permission request, as a phone's dialog gives it. */
    private void answer(MainActivity activity, int result) {
        // Robolectric records a permission request as a started activity with this action. Taking
        // it here consumes it, so later getNextStartedActivity calls see only what follows.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void clearMicrophone() {
        // ShadowAudioRecord keeps the source statically; clearing it stops one test's bytes
        // feeding the next.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsTheMicrophoneIntoThePcmFileAndOpensTheEffects() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The length is 3 × 2048 + 100 = 6244, not a whole multiple of 2048, so a short final read
        // must be kept too. The i * 7 pattern makes lost or reordered bytes show.
        byte[] fed = new byte[3 * 2048 + 100];
        for (int i = 0; i < fed.length; i++) {
            fed[i] = (byte) (i * 7);
        }
        speak(fed);
        MainActivity activity = start();

        activity.findViewById(R.id.im_voice).performClick();
        assertTrue(((RippleBackground) activity.findViewById(R.id.content)).isRippleAnimationRunning());
        assertEquals(View.GONE, activity.findViewById(R.id.im_list).getVisibility());
        File pcm = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + activity.getPackageName() + "/data/audio1.pcm");
        // Waits up to 5 s of real time for every fed byte to reach the file before stopping.
        for (int i = 0; i < 500 && pcm.length() < fed.length; i++) {
            Thread.sleep(10);
        }

        activity.findViewById(R.id.im_voice).performClick();
        assertFalse(((RippleBackground) activity.findViewById(R.id.content)).isRippleAnimationRunning());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), next.getComponent().getClassName());
        // The path is passed under the data extra, the key ActionTest opens the effects screen
        // with.
        assertEquals(pcm.getPath(), next.getStringExtra("data"));
        assertArrayEquals(fed, Files.readAllBytes(pcm.toPath()));
    }

    /** The microphone hands out the spoken bytes, then nothing. */
    private static void speak(byte[] spoken) {
        // A one-element array lets the anonymous source advance its read position.
        int[] sent = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // For example, 6244 bytes read 2048 at a time come out as 2048, 2048, 2048, 100
                // and then 0.
                int n = Math.min(sizeInBytes, spoken.length - sent[0]);
                System.arraycopy(spoken, sent[0], audioData, offsetInBytes, n);
                sent[0] += n;
                return n;
            }
        });
    }

    @Test
    public void closingTheScreenWhileRecordingFreesTheMicrophoneForTheNextRecording() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] first = new byte[4096];
        Arrays.fill(first, (byte) 1);
        byte[] second = new byte[2048];
        Arrays.fill(second, (byte) 2);
        speak(first);
        // This first screen is torn down mid-recording, without a stop tap.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        closed.get().findViewById(R.id.im_voice).performClick();
        File pcm = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + closed.get().getPackageName() + "/data/audio1.pcm");
        for (int i = 0; i < 500 && pcm.length() < first.length; i++) {
            Thread.sleep(10);
        }
        closed.pause().stop().destroy();

        // The file must end up holding only the 2048 bytes of 2 and none of the 4096 bytes of 1.
        // So a new recording starts a fresh file, and the closed screen writes nothing more into
        // it.
        speak(second);
        MainActivity activity = start();
        activity.findViewById(R.id.im_voice).performClick();
        for (int i = 0; i < 100 && pcm.length() < second.length; i++) {
            Thread.sleep(10);
        }
        activity.findViewById(R.id.im_voice).performClick();
        assertArrayEquals(second, Files.readAllBytes(pcm.toPath()));
    }

    @Test
    public void aMicrophoneThatFailsSaysRecordFail() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Every read reports an error code instead of bytes.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        MainActivity activity = start();

        activity.findViewById(R.id.im_voice).performClick();
        // The toast must pass through the main looper, so the loop idles it as well as sleeping.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Record fail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordAsksForPermissionsAndDoesNotRecordWhenDenied() {
        // No permissions are granted, so the tap must ask first.
        MainActivity activity = start();

        activity.findViewById(R.id.im_voice).performClick();
        answer(activity, PackageManager.PERMISSION_DENIED);

        // A denial leaves the screen as it was and opens nothing.
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        assertFalse(((RippleBackground) activity.findViewById(R.id.content)).isRippleAnimationRunning());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.im_list).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void listAsksForStorageThenOpensTheSavedList() {
        MainActivity activity = start();

        activity.findViewById(R.id.im_list).performClick();
        // The list button asks for storage alone.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting in the shadow app before answering makes later checks see the permission as
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        // The grant alone does not open the list; the next tap does.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.im_list).performClick();
        assertEquals(ListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
