/*
 * Lets the user preview or save a recording with one of 23 effect positions picked from a list.
 * The recording path arrives in the intent. Each row's play or save callback stores the row index
 * in pos and calls action. action starts a worker thread that waits for the previous worker,
 * resets the shared StreamAudioPlayer and switches on pos to one effect method. Each effect method
 * turns the file's bytes into new PCM bytes, then either streams them to the player in 2048-byte
 * chunks while play stays true, or writes them to the scratch file audio.pcm and calls saveFile.
 * Workers report back through a main-thread Handler: message 1 clears the row's playing flag, and
 * message 2 closes the loading dialog and opens ListActivity.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.github.piasy.audioprocessor.AudioProcessor;
import com.github.piasy.rxandroidaudio.StreamAudioPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.adapter.ActionAdapter;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.dialog.LoadingDialog;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.item.ItemAction;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.untils.MyUntils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements ActionAdapter.ActionResult, so taps on the adapter's rows arrive here as onPlay and
 * onSave with the row index.
 */
public class ActionActivity extends AppCompatActivity implements ActionAdapter.ActionResult {
    private StreamAudioPlayer mStreamAudioPlayer;
    private AudioProcessor mAudioProcessor;
    /**
     * Chunk size in bytes for reading, playback and the AudioProcessor. Multiples of it are the
     * delay arguments passed to MyUntils.echoEffect, for example 2048 * 3 = 6144.
     */
    static final int BUFFER_SIZE = 2048;
    /**
     * One chunk buffer shared by every effect method. action's join keeps just one worker filling
     * it at a time.
     */
    private byte[] mBuffer;
    /**
     * Input recording, set by onNewIntent and reopened by each worker.
     */
    private File file;
    /**
     * Latest worker started by action; the next call interrupts it and joins it before doing any
     * work.
     */
    private Thread thread;
    /**
     * Effect rows from MyUntils.getArr(). The same index picks the row here, the case in action's
     * switch and the name used by saveFile.
     */
    private ArrayList<ItemAction> arr;
    /**
     * Selected row, written on the UI thread by onPlay and onSave. It is read later by the
     * worker's switch, by handler message 1 and by saveFile, so each of them sees the latest tap,
     * not the one that started the worker.
     */
    private int pos;
    /**
     * Scratch file audio.pcm. Save branches write processed bytes here, and saveFile converts it
     * into the output file.
     */
    private File fBuffer;
    private ActionAdapter voiceAdapter;
    private Handler handler;
    /**
     * Preview flag. Preview loops stop on the first chunk where it is false; save loops never read
     * it.
     */
    private boolean play;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);
        // Calling onNewIntent directly reads the launch intent the same way as later ones. If it
        // calls finish(), onCreate still continues, so views, ads and audio are set up anyway.
        onNewIntent(getIntent());
        initView();
        initAds();
        initAudio();
        // Built on the main thread, so messages that workers send are handled on the UI thread,
        // where changing the adapter is allowed.
        handler = new Handler(msg -> {
            if (msg.what == 1) {
                // Message 1 marks the preview as finished. It uses pos as it stands when the
                // message is handled.
                arr.get(pos).setPlay(false);
                voiceAdapter.notifyDataSetChanged();
            } else if (msg.what == 2) {
                // Message 2 comes from saveFile after the output file is written.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                Intent intent = new Intent(this, ListActivity.class);
                startActivity(intent);
            }
            return true;
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A preview still playing when the screen closes stops at its next chunk.
        play = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a non-empty "data" extra that names an existing regular file keeps the screen open;
        // every other case falls through to finish().
        if (intent != null) {
            String path = intent.getStringExtra("data");
            if (path != null && !path.isEmpty()) {
                file = new File(path);
                if (file.isFile()) {
                    // Scratch location under the app's folder on external storage.
                    File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/data");
                    fBuffer = new File(dir, "audio.pcm");
                    try {
                        // createNewFile returns false when the file already exists, and a failure
                        // here is only logged. Each save later opens fBuffer with
                        // FileOutputStream, which truncates it.
                        fBuffer.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
        finish();
    }

    private void initAds() {
        AdView adView = findViewById(R.id.adView);
        // The banner starts hidden or shown according to the layout, and the listener below
        // changes its visibility once the load result arrives.
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed or closed ad hides the banner so that it takes no space.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {
                adView.setVisibility(View.GONE);
            }
        });
    }

    private void initAudio() {
        // The player comes from getInstance rather than a new instance, which is why action
        // releases and re-inits it before every run.
        mStreamAudioPlayer = StreamAudioPlayer.getInstance();
        // Processor and chunk buffer share BUFFER_SIZE, so every process call gets exactly 2048
        // bytes.
        mAudioProcessor = new AudioProcessor(BUFFER_SIZE);
        mBuffer = new byte[BUFFER_SIZE];
    }

    private void initView() {
        // Must run before onPlay or onSave can fire, since both index into arr.
        arr = MyUntils.getArr();
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        voiceAdapter = new ActionAdapter(arr, this);
        list.setAdapter(voiceAdapter);
    }

    @Override
    public void onPlay(int pos) {
        // pos is stored before either branch, so even a stop tap changes the row that message 1
        // and the worker see.
        this.pos = pos;
        // A row that is not playing starts a preview.
        if (!arr.get(pos).isPlay()) {
            play = true;
            // Clears the first other row marked as playing. Starts only go through this branch, so
            // at most one row holds the flag.
            for (ItemAction itemAction : arr
            ) {
                if (itemAction.isPlay()) {
                    itemAction.setPlay(false);
                    break;
                }
            }
            arr.get(pos).setPlay(true);
            // Starting a new worker also interrupts any preview still running.
            action(false);
        } else {
            // Every playback loop tests play, so the preview stops at its next chunk.
            play = false;
            // A stopped preview returns without sending message 1, so the row's flag is cleared
            // here directly.
            arr.get(pos).setPlay(false);
        }
        voiceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSave(int pos) {
        // Whatever loadingDialog held is replaced by a fresh dialog. It is closed by message 2 on
        // success or by the failure handler in action.
        if (loadingDialog != null) {
            loadingDialog = null;
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        this.pos = pos;
        // action interrupts any running preview worker and joins it, so the save starts only after
        // that preview has returned.
        action(true);
        // The interrupted preview sends no message 1, so its row's playing flag is cleared here.
        // The play field is left as it is because save loops never read it.
        for (ItemAction itemAction : arr
        ) {
            if (itemAction.isPlay()) {
                itemAction.setPlay(false);
                voiceAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void action(boolean isSave) {
        // The old worker is captured before the field is overwritten, so the new lambda joins the
        // right thread.
        Thread previous = thread;
        // Preview loops call Thread.interrupted() once per chunk, so an interrupted preview
        // returns at its next chunk boundary. Save loops never check it, so a running save
        // finishes before the next worker passes join.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
        thread = new Thread(() -> {
            try {
                // The new worker waits for the old one to leave the shared buffer, processor,
                // player and scratch file.
                if (previous != null) {
                    previous.join();
                }
                // Releasing and then initialising resets the shared player before each run. It
                // happens after the join, so the old worker is no longer playing into it.
                mStreamAudioPlayer.release();
                mStreamAudioPlayer.init();
                // The stream is opened here and closed inside each effect method. Positions
                // outside 0 to 22 match no case below.
                FileInputStream bufferedInputStream = new FileInputStream(file);
                // pos is read only after the join, so it holds the last row tapped by then.
                switch (pos) {
                    case 0:
                        notEffect(isSave, bufferedInputStream);
                        break;
                    case 1:
                        monsterAndDrunk(isSave, 2, bufferedInputStream);
                        break;
                    case 2:
                        // Delay argument 2048 * 22 = 45056 bytes, the longest echo in this table.
                        // Cases 9 and 15 use 6144 and 8192.
                        echoEffect(isSave, BUFFER_SIZE * 22, bufferedInputStream);
                        break;
                    case 3:
                        monsterAndDrunk(isSave, 3, bufferedInputStream);
                        break;
                    case 4:
                        squirrel(isSave, bufferedInputStream);
                        break;
                    case 5:
                        heliumAndHexafluoride(isSave, 1.55f, bufferedInputStream);
                        break;
                    case 6:
                        heliumAndHexafluoride(isSave, 0.6f, bufferedInputStream);
                        break;
                    case 7:
                        heliumAndHexafluoride(isSave, 1.2f, bufferedInputStream);
                        break;
                    case 8:
                        robot(isSave, 0.8f, bufferedInputStream);
                        break;
                    case 9:
                        echoEffect(isSave, BUFFER_SIZE * 3, bufferedInputStream);
                        break;
                    case 10:
                        death(isSave, 0.6f, bufferedInputStream);
                        break;
                    case 11:
                        fast(isSave, 0.5f, bufferedInputStream);
                        break;
                    case 12:
                        backWards(isSave, bufferedInputStream);
                        break;
                    case 13:
                        heliumAndHexafluoride(isSave, 1.75f, bufferedInputStream);
                        break;
                    case 14:
                        robot(isSave, 1.75f, bufferedInputStream);
                        break;
                    case 15:
                        echoEffect(isSave, BUFFER_SIZE * 4, bufferedInputStream);
                        break;
                    case 16:
                        fast(isSave, 1.3f, bufferedInputStream);
                        break;
                    case 17:
                        radio(isSave, bufferedInputStream);
                        break;
                    case 18:
                        heliumAndHexafluoride(isSave, 0.8f, bufferedInputStream);
                        break;
                    case 19:
                        fan(isSave, bufferedInputStream);
                        break;
                    case 20:
                        heliumAndHexafluoride(isSave, 0.9f, bufferedInputStream);
                        break;
                    case 21:
                        lowBattery(isSave, bufferedInputStream);
                        break;
                    case 22:
                        death(isSave, 0.4f, bufferedInputStream);
                        break;
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                // A failed save closes its loading dialog and says so.
                if (isSave) {
                    // The dialog and the toast must be touched on the UI thread, so they are
                    // posted to the main-thread handler.
                    handler.post(() -> {
                        loadingDialog.cancel();
                        Toast.makeText(this, "Save fail", Toast.LENGTH_SHORT).show();
                    });
                }
            }

        });
        thread.start();
    }

    private void lowBattery(boolean isSave, FileInputStream bufferedInputStream) throws IOException {
        // Pitch drops from 1.2 to 0.3 as the remaining input shrinks
        float[] pitches = new float[10];
        for (int i = 9; i >= 0; i--) {
            // Table index i maps to pitch (i + 3) / 10, so pitches[0] = 0.3 and pitches[9] = 1.2.
            pitches[i] = (i + 3f) / 10;
        }
        // tenth is taken once, before any read, so the index below counts tenths of the file's
        // full size.
        int tenth = bufferedInputStream.available() / 10;
        int byteRead;
        if (!isSave) {
            while ((byteRead = bufferedInputStream.read(mBuffer)) > 0) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                // The index is how many tenths of the file remain after this read. For a
                // 20480-byte file, tenth = 2048. After the first 2048-byte read, available() is
                // 18432, giving index 9 and pitch 1.2. On the last chunk available() is 0, giving
                // index 0 and pitch 0.3.
                int index = bufferedInputStream.available() / tenth;
                byte[] data = mAudioProcessor.process(pitches[index], mBuffer, 44100);
                mStreamAudioPlayer.play(data, byteRead);
            }
            // Message 1 is sent only when the loop runs to the end of the file; the early return
            // above skips it.
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            while ((byteRead = bufferedInputStream.read(mBuffer)) > 0) {
                // The save branch uses the same tenth-based pitch mapping, without the stop
                // checks.
                int index = bufferedInputStream.available() / tenth;
                byte[] data = mAudioProcessor.process(pitches[index], mBuffer, 44100);
                audioStream.write(data, 0, byteRead);
            }
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    private void fan(boolean isSave, FileInputStream bufferedInputStream) throws IOException {
        // The whole recording is read at once into an array sized by available().
        byte[] data = new byte[bufferedInputStream.available()];
        bufferedInputStream.read(data);
        // A single echo pass with delay 6144 comes before the on/off gating.
        byte[] dataEf = MyUntils.echoEffect(data, BUFFER_SIZE * 3);
        ArrayList<Byte> arr = new ArrayList<>();
        boolean action = true;
        for (int i = 0; i < dataEf.length; i += 2) {
            // The flag flips every 18000 bytes, which is 9000 two-byte samples. It starts true and
            // flips at i = 0, so bytes 0 to 17999 come out as silence, bytes 18000 to 35999 keep
            // the echoed audio, and so on in turns.
            if (i % 18000 == 0) {
                action = !action;
            }
            if (action) {
                arr.add(dataEf[i]);
                arr.add(dataEf[i + 1]);
            } else {
                arr.add((byte) 0);
                arr.add((byte) 0);
            }
        }
        // Unboxes the list into a byte array of the same length as the echoed data.
        byte[] dataRe = new byte[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            dataRe[i] = arr.get(i);
        }
        if (!isSave) {
            // Preview plays the gated data in whole 2048-byte chunks from mBuffer.
            for (int i = 0; i < dataRe.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                System.arraycopy(dataRe, i, mBuffer, 0, BUFFER_SIZE);
                mStreamAudioPlayer.play(mBuffer, BUFFER_SIZE);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            // A save writes the gated bytes at once, with no pitch processing.
            audioStream.write(dataRe);
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    private void radio(boolean isSave, FileInputStream bufferedInputStream) throws IOException {
        byte[] data = new byte[bufferedInputStream.available()];
        bufferedInputStream.read(data);
        // Two echo passes with delay 6144 each, then every chunk is pitched to 0.8 below.
        byte[] dataEf = MyUntils.echoEffect(MyUntils.echoEffect(data, BUFFER_SIZE * 3), BUFFER_SIZE * 3);
        if (!isSave) {
            for (int i = 0; i < dataEf.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                System.arraycopy(dataEf, i, mBuffer, 0, BUFFER_SIZE);
                byte[] pitched = mAudioProcessor.process(0.8f, mBuffer, 44100);
                byte[] dataProcess = new byte[pitched.length];
                for (int j = 0; j < pitched.length; j++) {
                    // Adds 15% of the unprocessed chunk, read back to front, to each processed
                    // byte. The index pitched.length - 1 - j relies on pitched being no longer than
                    // mBuffer. The sum is cast back to byte, which keeps only the low eight bits.
                    dataProcess[j] = (byte) (pitched[j] + (int) (mBuffer[pitched.length - 1 - j] * 0.15));
                }
                mStreamAudioPlayer.play(dataProcess, BUFFER_SIZE);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            for (int i = 0; i < dataEf.length; i += BUFFER_SIZE) {
                System.arraycopy(dataEf, i, mBuffer, 0, BUFFER_SIZE);
                byte[] pitched = mAudioProcessor.process(0.8f, mBuffer, 44100);

                byte[] dataProcess = new byte[pitched.length];
                // The save branch mixes in the same 15% of the reversed raw chunk as the preview,
                // so the file matches what was heard.
                for (int j = 0; j < pitched.length; j++) {
                    dataProcess[j] = (byte) (pitched[j] + (int) (mBuffer[pitched.length - 1 - j] * 0.15));
                }
                audioStream.write(dataProcess);
            }
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    private void backWards(boolean isSave, FileInputStream bufferedInputStream) throws IOException {
        byte[] data = new byte[bufferedInputStream.available()];
        bufferedInputStream.read(data);
        // The bytes are passed to MyUntils.reverse, and data is then played or saved with no
        // further change or pitch step.
        MyUntils.reverse(data);
        if (!isSave) {
            for (int i = 0; i < data.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                System.arraycopy(data, i, mBuffer, 0, BUFFER_SIZE);
                mStreamAudioPlayer.play(mBuffer, BUFFER_SIZE);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            audioStream.write(data);
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    private void fast(boolean isSave, float pitch, FileInputStream bufferedInputStream) throws IOException {
        byte[] data = new byte[bufferedInputStream.available()];
        bufferedInputStream.read(data);
        ArrayList<Byte> arrayList = new ArrayList<>();
        for (int i = 0; i < data.length; i += 2) {
            // Keeps the samples at byte offsets 0, 4, 8 and so on, dropping every second sample.
            // 8000 bytes become 4000 before the pitch change.
            if (i % 4 == 0) {
                arrayList.add(data[i]);
                arrayList.add(data[i + 1]);
            }
        }
        // Replaces data with the thinned samples, which are about half the original bytes.
        data = new byte[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            data[i] = arrayList.get(i);
        }
        if (!isSave) {
            byte[] dataProcess;
            for (int i = 0; i < data.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                // The last chunk may be short. With 5000 bytes, i = 4096 gives 4096 + 2048 >=
                // 5000, so only 904 bytes are copied. The rest of mBuffer still holds the previous
                // chunk's tail and is processed with it.
                if (i + BUFFER_SIZE >= data.length) {
                    System.arraycopy(data, i, mBuffer, 0, data.length - i);
                } else {
                    System.arraycopy(data, i, mBuffer, 0, BUFFER_SIZE);
                }
                // Every chunk is pitch-shifted by the given factor, 0.5 for case 11 and 1.3 for
                // case 16.
                dataProcess = mAudioProcessor.process(pitch, mBuffer, 44100);
                mStreamAudioPlayer.play(dataProcess, BUFFER_SIZE);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            byte[] dataProcess;
            for (int i = 0; i < data.length; i += BUFFER_SIZE) {
                if (i + BUFFER_SIZE >= data.length) {
                    System.arraycopy(data, i, mBuffer, 0, data.length - i);
                } else {
                    System.arraycopy(data, i, mBuffer, 0, BUFFER_SIZE);
                }
                dataProcess = mAudioProcessor.process(pitch, mBuffer, 44100);
                audioStream.write(dataProcess);
            }
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    private void death(boolean isSave, float pitch, FileInputStream bufferedInputStream) throws IOException {
        byte[] data = new byte[bufferedInputStream.available()];
        bufferedInputStream.read(data);
        ArrayList<Byte> arrayList = new ArrayList<>();
        for (int i = 0; i < data.length; i += 2) {
            // Because i is an even byte offset, i % 3 == 0 only at multiples of 6, so every third
            // sample is written twice. Six input bytes become eight, and 1200 bytes become 1600,
            // before the pitch drop to 0.6 or 0.4.
            if (i % 3 != 0) {
                arrayList.add(data[i]);
                arrayList.add(data[i + 1]);
            } else {
                arrayList.add(data[i]);
                arrayList.add(data[i + 1]);
                arrayList.add(data[i]);
                arrayList.add(data[i + 1]);
            }
        }
        data = new byte[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            data[i] = arrayList.get(i);
        }
        byte[] dataProcess;
        if (!isSave) {
            for (int i = 0; i < data.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                if (i + BUFFER_SIZE >= data.length) {
                    System.arraycopy(data, i, mBuffer, 0, data.length - i);
                } else {
                    System.arraycopy(data, i, mBuffer, 0, BUFFER_SIZE);
                }
                dataProcess = mAudioProcessor.process(pitch, mBuffer, 44100);
                mStreamAudioPlayer.play(dataProcess, BUFFER_SIZE);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            for (int i = 0; i < data.length; i += BUFFER_SIZE) {
                if (i + BUFFER_SIZE >= data.length) {
                    System.arraycopy(data, i, mBuffer, 0, data.length - i);
                } else {
                    System.arraycopy(data, i, mBuffer, 0, BUFFER_SIZE);
                }
                dataProcess = mAudioProcessor.process(pitch, mBuffer, 44100);
                audioStream.write(dataProcess);
            }
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    private void robot(boolean isSave, float pitch, FileInputStream bufferedInputStream) throws IOException {
        byte[] data = new byte[bufferedInputStream.available()];
        bufferedInputStream.read(data);
        // Three echo passes, each with delay 4096, come before the per-chunk pitch shift.
        byte[] dataEf = MyUntils.echoEffect(MyUntils.echoEffect(MyUntils.echoEffect(data, BUFFER_SIZE * 2), BUFFER_SIZE * 2), BUFFER_SIZE * 2);
        if (!isSave) {
            byte[] dataProcess;
            for (int i = 0; i < dataEf.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                System.arraycopy(dataEf, i, mBuffer, 0, BUFFER_SIZE);
                dataProcess = mAudioProcessor.process(pitch, mBuffer, 44100);
                mStreamAudioPlayer.play(dataProcess, BUFFER_SIZE);
            }
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            byte[] dataProcess;
            for (int i = 0; i < dataEf.length; i += BUFFER_SIZE) {
                System.arraycopy(dataEf, i, mBuffer, 0, BUFFER_SIZE);
                dataProcess = mAudioProcessor.process(pitch, mBuffer, 44100);
                audioStream.write(dataProcess);
            }
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    /**
     * Streams the file chunk by chunk rather than loading it whole. The pitch factor alone
     * separates cases 5, 6, 7, 13, 18 and 20.
     */
    private void heliumAndHexafluoride(boolean isSave, float pitch, FileInputStream bufferedInputStream) throws IOException {
        int byteRead;
        if (!isSave) {
            while ((byteRead = bufferedInputStream.read(mBuffer)) > 0) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                byte[] data = mAudioProcessor.process(pitch, mBuffer, 44100);
                // Plays only byteRead bytes of the processed chunk, so a short final read plays
                // only as many bytes as were read.
                mStreamAudioPlayer.play(data, byteRead);
            }
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            while ((byteRead = bufferedInputStream.read(mBuffer)) > 0) {
                byte[] data = mAudioProcessor.process(pitch, mBuffer, 44100);
                // Writes the same byteRead-length slice as the preview plays.
                audioStream.write(data, 0, byteRead);
            }
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    private void squirrel(boolean isSave, FileInputStream bufferedInputStream) throws IOException {
        byte[] data = new byte[bufferedInputStream.available()];
        bufferedInputStream.read(data);
        ArrayList<Byte> arr = new ArrayList<>();
        for (int i = 0; i < data.length; i += 2) {
            // Samples at byte offsets that are multiples of 6 are dropped, keeping two of every
            // three: 1200 bytes become 800. No pitch processing follows.
            if (i % 3 != 0) {
                arr.add(data[i]);
                arr.add(data[i + 1]);
            }
        }
        data = new byte[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            data[i] = arr.get(i);
        }
        if (!isSave) {
            for (int i = 0; i < data.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                // Short final chunk: only the remaining bytes are copied, the rest of mBuffer
                // keeps earlier data, and the whole buffer is played.
                if (i + BUFFER_SIZE >= data.length) {
                    System.arraycopy(data, i, mBuffer, 0, data.length - i);
                } else {
                    System.arraycopy(data, i, mBuffer, 0, BUFFER_SIZE);
                }
                mStreamAudioPlayer.play(mBuffer, BUFFER_SIZE);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            audioStream.write(data);
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    private void echoEffect(boolean isSave, int delay, FileInputStream bufferedInputStream) throws IOException {
        byte[] data = new byte[bufferedInputStream.available()];
        bufferedInputStream.read(data);
        // Two passes of MyUntils.echoEffect with the same delay, which comes from the switch:
        // 45056, 6144 or 8192 bytes.
        byte[] dataEf = MyUntils.echoEffect(MyUntils.echoEffect(data, delay), delay);
        if (!isSave) {
            for (int i = 0; i < dataEf.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                System.arraycopy(dataEf, i, mBuffer, 0, BUFFER_SIZE);
                mStreamAudioPlayer.play(mBuffer, BUFFER_SIZE);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            audioStream.write(dataEf);
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    private void monsterAndDrunk(boolean isSave, int repeat, FileInputStream bufferedInputStream) throws IOException {
        byte[] data = new byte[bufferedInputStream.available()];
        bufferedInputStream.read(data);
        // Output size is fixed up front at data.length * repeat, and r advances by 2 for each
        // copied sample.
        byte[] bytes_pcm = new byte[data.length * repeat];
        int r = 0;
        byte[] sample = new byte[2];
        for (int i = 0; i < data.length; i += 2) {
            sample[0] = data[i];
            sample[1] = data[i + 1];
            // Each two-byte sample is written repeat times in a row, so the output is data.length
            // * repeat bytes. With repeat 2, 1000 bytes become 2000.
            for (int j = 0; j < repeat; j++) {
                System.arraycopy(sample, 0, bytes_pcm, r, sample.length);
                r += 2;
            }
        }
        if (!isSave) {
            for (int i = 0; i < bytes_pcm.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                // Preview plays bytes_pcm in whole 2048-byte chunks.
                System.arraycopy(bytes_pcm, i, mBuffer, 0, BUFFER_SIZE);
                mStreamAudioPlayer.play(mBuffer, BUFFER_SIZE);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            audioStream.write(bytes_pcm);
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    private void notEffect(boolean isSave, FileInputStream bufferedInputStream) throws IOException {
        if (!isSave) {
            int byteRead;
            // Plays the file unchanged, chunk by chunk, with the length of each read.
            while ((byteRead = bufferedInputStream.read(mBuffer)) > 0) {
                if (Thread.interrupted() || !play) {
                    bufferedInputStream.close();
                    return;
                }
                mStreamAudioPlayer.play(mBuffer, byteRead);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream audioStream = new FileOutputStream(fBuffer);
            // Copies the input into fBuffer through mBuffer so that saveFile can convert it like
            // the other effects.
            while (bufferedInputStream.read(mBuffer) > 0) {
                audioStream.write(mBuffer);
            }
            audioStream.close();
            saveFile();
        }
        bufferedInputStream.close();
    }

    private void saveFile() throws IOException {
        // Output goes to a folder named after the app's name string on external storage, created
        // with its parents if missing.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name));
        if (!file.exists()) {
            file.mkdirs();
        }
        // The file name joins the row's name and the current time in milliseconds, so repeated
        // saves of one effect get distinct names.
        File out = new File(file, arr.get(pos).getName() + "_" + System.currentTimeMillis() + ".m4a");
        out.createNewFile();
        // MyUntils.rawToWave reads the scratch PCM file and writes the output file.
        MyUntils.rawToWave(fBuffer, out);
        // Runs on the worker thread, so the dialog closing and the start of ListActivity happen in
        // the handler.
        handler.sendEmptyMessage(2);
    }

}
