/*
 * Lists the recordings saved by the app, plays them one at a time, and offers setting one as a
 * ringtone, notification or alarm sound, sharing it, or deleting it. initView builds arr from the
 * app's folder on external storage and hands it to ListAdapter, whose onPlay and onMore callbacks
 * index back into arr by position. Only one entry carries the play flag at a time, and it is kept
 * in step with the single mediaPlayer through play, stop and onCompletion. A list change is
 * followed by notifyDataSetChanged so the rows redraw.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.adapter.ListAdapter;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.dialog.ShareDialog;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.item.ItemAction;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.item.ItemList;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.untils.MyUntils;

import java.io.File;
import java.util.ArrayList;

public class ListActivity extends AppCompatActivity implements ListAdapter.AudioResult, MediaPlayer.OnCompletionListener {

    /**
     * Stays null when no recordings are found, because the adapter is only built in the non-empty
     * branch of initView.
     */
    private ListAdapter listAdapter;
    /**
     * Rows in display order; every adapter position is an index into this list, and deleting
     * shifts later indexes down by one.
     */
    private ArrayList<ItemList> arr;
    /**
     * Null whenever nothing is loaded; onPlay reads that state to decide whether the tapped row
     * may be marked as playing.
     */
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initView();
    }

    /**
     * Scans the folder named after the app, keeping files whose names contain ".m4a". Each effect
     * whose name also appears in the file name adds an entry tagged with that effect's name and
     * image.
     */
    private void initView() {
        arr = new ArrayList<>();
        ArrayList<ItemAction> effects = MyUntils.getArr();
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name));
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    String name = f.getName();
                    if (name.contains(".m4a")) {
                        for (int i = effects.size() - 1; i >= 0; i--) {
                            if (name.contains(effects.get(i).getName())) {
                                try {
                                    // The number is read between the first "_" and the first ".",
                                    // so "Echo_42.m4a" yields 42. For "Echo.m4a" there is no "_",
                                    // so indexOf gives -1 and the text "Echo" is parsed. It
                                    // throws, and that file is skipped.
                                    ItemList itemList = new ItemList(f.getPath(), effects.get(i).getName(), Long.parseLong(name.substring(name.indexOf("_") + 1, name.indexOf("."))), effects.get(i).getImage());
                                    arr.add(itemList);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
            }
        }
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        RecyclerView recyclerView = findViewById(R.id.list);
        // With nothing found, the empty-state text replaces the list and no adapter is attached.
        if (arr.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            listAdapter = new ListAdapter(arr, this);
            recyclerView.setAdapter(listAdapter);
        }
    }

    @Override
    public void onPlay(int position) {
        if (!arr.get(position).isPlay()) {
            // Playback starts before the flags change, so a load failure leaves mPlayer null and
            // the row unmarked.
            play(position);
            // The tapped row is not yet flagged, so this clears whichever other row was playing.
            for (ItemList item : arr) {
                if (item.isPlay()) {
                    item.setPlay(false);
                    break;
                }
            }
            // A file that fails to load is not marked as playing.
            arr.get(position).setPlay(mediaPlayer != null);
            listAdapter.notifyDataSetChanged();

        } else {
            // Tapping the playing row again acts as a stop button.
            arr.get(position).setPlay(false);
            listAdapter.notifyDataSetChanged();
            stop();
        }

    }

    /**
     * Any playback is stopped before the dialog opens, so the file is not in use while it is set,
     * shared or deleted.
     */
    @Override
    public void onMore(int position) {
        for (ItemList item : arr) {
            if (item.isPlay()) {
                item.setPlay(false);
                listAdapter.notifyDataSetChanged();
                stop();
                break;
            }
        }
        // The callback receives the id of the option chosen and uses the position captured here.
        ShareDialog shareDialog = new ShareDialog(this, id -> {
            if (id == R.id.tv_ring || id == R.id.tv_noti || id == R.id.tv_alarm) {
                setAs(id, arr.get(position).getPath());
            } else if (id == R.id.tv_share) {
                // Scanning the path produces a content Uri that the share intent can hand to other
                // apps.
                MediaScannerConnection.scanFile(this, new String[]{arr.get(position).getPath()},
                        null,
                        (path, uri) -> {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("audio/*");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Audio by " + getResources().getString(R.string.app_name));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(shareIntent, "Share to..."));
                        });
            } else if (id == R.id.tv_del) {
                // The row is removed even if the file delete fails, since the result of delete is
                // not checked.
                File file = new File(arr.get(position).getPath());
                file.delete();
                arr.remove(position);
                listAdapter.notifyDataSetChanged();
            }
        });
        shareDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the list ends its playback and frees the player.
        stop();
    }

    /**
     * Nulling the field after release prevents the released player from being touched again.
     */
    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Any earlier player is released first, so at most one exists. MediaPlayer.create returns null
     * when the file cannot be opened, and the toast reports it.
     */
    private void play(int position) {
        stop();
        mediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(arr.get(position).getPath())));
        if (mediaPlayer == null) {
            Toast.makeText(this, "Load fail", Toast.LENGTH_SHORT).show();
            return;
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1, 1);
        mediaPlayer.setOnCompletionListener(this);
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    /**
     * Clears the row's flag when its track ends. The player itself stays allocated until the next
     * play or onDestroy.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        for (ItemList item : arr) {
            if (item.isPlay()) {
                item.setPlay(false);
                listAdapter.notifyDataSetChanged();
                break;
            }
        }

    }

    /**
     * On Android 6.0 and later, changing system sounds needs the write-settings grant. Without it
     * the settings screen opens and nothing is set, so the user has to choose the option again
     * after granting.
     */
    @SuppressLint("CheckResult")
    private void setAs(int id, String path) {
        boolean per = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            per = Settings.System.canWrite(this);
            if (!per) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
        if (per) {
            // The media scan supplies the content Uri that RingtoneManager stores.
            MediaScannerConnection.scanFile(this, new String[]{path},
                    null,
                    (path1, uri) -> {
                        if (id == R.id.tv_ring) {
                            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
                        } else if (id == R.id.tv_noti) {
                            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);
                        } else {
                            // Only the three sound ids reach this method, so any id other than
                            // ringtone or notification means alarm.
                            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, uri);
                        }
                    });
        }

    }
}
