/*
 * Exercises the saved list under Robolectric over files made before each test. Rows are found by
 * their shown name and used through the play icon and the im_more menu dialog. AnsweringScanner
 * replaces MediaScannerConnection and answers with a uri built from the path's hashCode, so the
 * share and ringtone tests can predict it. ShadowMediaPlayer is told about Robot alone, so only
 * that file can load.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** The saved list, playing a saved file, and its delete, share and set-as menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListTest.AnsweringScanner.class)
public class ListTest {
    /**
     * The timestamp in milliseconds used in file names; a row's shown date is this number
     * formatted.
     */
    private static final long SAVED_AT = 1_700_000_000_000L;

    /** The phone's media scanner, which answers each scanned path with a media uri. */
    @Implements(MediaScannerConnection.class)
    public static class AnsweringScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // The callback runs synchronously, once per path, so the caller has its uri before
            // scanFile returns.
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.parse("content://media/external/audio/media/" + path.hashCode()));
            }
        }
    }

    private File folder;
    private File robot;

    @Before
    public void saveRecordings() throws Exception {
        // This is the same folder ActionTest's save writes into.
        folder = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
        folder.mkdirs();
        // Names are effect, underscore, save time in ms, then .m4a. Of these four files only Robot
        // and the first Cave are expected in the list. The name with no number and the .txt file
        // are left out.
        robot = new File(folder, "Robot_" + SAVED_AT + ".m4a");
        robot.createNewFile();
        new File(folder, "Cave_" + (SAVED_AT + 60_000) + ".m4a").createNewFile();
        new File(folder, "Cave_copy.m4a").createNewFile();
        new File(folder, "notes.txt").createNewFile();
        // Registers 1000 ms of audio with no preparation delay for Robot only. Cave gets none, and
        // the play test expects that to end in Load fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(robot)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private ListActivity open() {
        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        settle();
        return activity;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static View row(ListActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.list);
        // This walks only attached children, so it returns null once a row has been removed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.im_play)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the menu of a row and taps one of its options. */
    private static void choose(ListActivity activity, String name, int option) {
        row(activity, name).findViewById(R.id.im_more).performClick();
        // The menu is the latest dialog ShadowDialog saw, and the option is found in it by id.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        settle();
    }

    @Test
    public void listsEachSavedEffectWithItsDateOrSaysThereAreNone() {
        ListActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.list);
        // For Robot_ plus SAVED_AT, the row shows the name Robot and SAVED_AT as a local date.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(SAVED_AT)),
                ((TextView) row(activity, "Robot").findViewById(R.id.tv_date)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());

        // With the folder emptied, a fresh screen must show the empty text in place of the list.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        ListActivity empty = open();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void playTogglesAndResetsAtTheEndOrSaysLoadFail() {
        ListActivity activity = open();

        row(activity, "Robot").findViewById(R.id.im_play).performClick();
        settle();
        // No toast means Robot loaded.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_pause, icon(row(activity, "Robot")));
        row(activity, "Robot").findViewById(R.id.im_play).performClick();
        settle();
        assertEquals(R.drawable.ic_play, icon(row(activity, "Robot")));

        row(activity, "Robot").findViewById(R.id.im_play).performClick();
        // Two seconds of looper time run past Robot's 1000 ms, so completion alone must reset the
        // icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.ic_play, icon(row(activity, "Robot")));

        row(activity, "Cave").findViewById(R.id.im_play).performClick();
        // There is no settle here: the Load fail toast is expected as soon as the tap returns.
        assertEquals("Load fail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheListStopsAndFreesThePlayer() {
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player the activity creates, so its shadow can be checked after teardown.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        ActivityController<ListActivity> screen = Robolectric.buildActivity(ListActivity.class).setup();
        settle();

        row(screen.get(), "Robot").findViewById(R.id.im_play).performClick();
        assertTrue(player[0].isPlaying());
        screen.pause().stop().destroy();
        // END is the MediaPlayer state after release(), so destroying the screen must release the
        // player, not just stop it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() {
        ListActivity activity = open();

        choose(activity, "Robot", R.id.tv_del);

        assertFalse(robot.exists());
        // Only the Cave row remains.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
        assertNull(row(activity, "Robot"));
    }

    @Test
    public void shareSendsTheScannedFile() {
        ListActivity activity = open();

        choose(activity, "Robot", R.id.tv_share);

        // The send is wrapped in a chooser, and it carries the uri the scanner returned for
        // Robot's path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.parse("content://media/external/audio/media/" + robot.getPath().hashCode()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsRingtoneAsksForTheSettingsGrantThenSetsIt() {
        ListActivity activity = open();
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With the WRITE_SETTINGS app op refused, the activity must ask for the grant instead of
        // writing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);

        choose(activity, "Robot", R.id.tv_ring);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        // The settings screen opens for this package, and the ringtone stays unset.
        assertEquals("package:" + activity.getPackageName(), ask.getDataString());
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        // Once the op is allowed, the same choice sets RINGTONE to Robot's scanned uri and keeps
        // the file.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        choose(activity, "Robot", R.id.tv_ring);
        assertEquals("content://media/external/audio/media/" + robot.getPath().hashCode(),
                Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertTrue(robot.exists());
    }
}
