/*
 * Records microphone audio into a raw PCM file, started and stopped by the same voice button. It
 * then passes the file path to ActionActivity under the key "data". mOutputFile doubles as the
 * recording state: non-null while recording, null otherwise. While recording, each audio chunk
 * written to the file also posts a handler message that refreshes the elapsed-time label. On
 * launch an interstitial ad loads behind a loading dialog, and the list button opens ListActivity
 * once storage permission is held.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.piasy.rxandroidaudio.StreamAudioRecorder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.skyfishjy.library.RippleBackground;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.dialog.LoadingDialog;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.untils.MyUntils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private RippleBackground rippleBackground;
    private TextView tvCount;
    private RxPermissions mPermissions;
    private StreamAudioRecorder mStreamAudioRecorder;
    /**
     * Open only between startRecord and stopRecord; the audio callback checks it for null before
     * writing.
     */
    private FileOutputStream mFileOutputStream;
    /**
     * Non-null exactly while a recording is in progress, which is what onClick and onDestroy test.
     */
    private File mOutputFile;
    private ImageView imList;
    private InterstitialAd mInterstitialAd;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initView();
        initAdm();

        mPermissions = new RxPermissions(this);
        mStreamAudioRecorder = StreamAudioRecorder.getInstance();
        // Built on the main thread, so its messages are handled there even though the recorder
        // posts from its own thread. For example, 65400 ms since timeStart gives 65 seconds, which
        // is handed to long2String.
        handler = new Handler(msg -> {
            long now = System.currentTimeMillis();
            tvCount.setText(MyUntils.long2String((now - timeStart) / 1000));
            return true;
        });
    }

    /**
     * The loading dialog stays up until the ad loads, fails or closes. A loaded ad is shown at
     * once, so the dialog is cancelled first.
     */
    private void initAdm() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        MobileAds.initialize(this, getString(R.string.app));
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ful));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (loadingDialog.isShowing())
                    loadingDialog.cancel();
                mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (loadingDialog.isShowing())
                    loadingDialog.cancel();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (loadingDialog.isShowing())
                    loadingDialog.cancel();
            }
        });

    }

    private void initView() {
        rippleBackground = findViewById(R.id.content);
        findViewById(R.id.im_voice).setOnClickListener(this);
        imList = findViewById(R.id.im_list);
        imList.setOnClickListener(this);
        tvCount = findViewById(R.id.tv_count);

    }

    /**
     * The list button is hidden during recording, and the label keeps the last elapsed time.
     * Returning to this screen restores both.
     */
    @Override
    protected void onResume() {
        super.onResume();
        imList.setVisibility(View.VISIBLE);
        tvCount.setText("00:00");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.im_voice:
                // Recording needs both storage and microphone permission. If either is missing,
                // the tap only requests them, and the user must tap again once granted.
                boolean per = (mPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) && mPermissions.isGranted(Manifest.permission.RECORD_AUDIO));
                if (!per) {
                    mPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
                        if (granted) {
                            Toast.makeText(getApplicationContext(), "Permission granted", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getApplicationContext(), "Permission not granted", Toast.LENGTH_SHORT).show();
                    }, Throwable::printStackTrace);
                } else {
                    // A null output file means idle, so this tap starts recording; otherwise it
                    // stops recording and hands the file on.
                    if (mOutputFile == null) {
                        startRecord();
                        rippleBackground.startRippleAnimation();
                    } else {
                        stopRecord();
                        rippleBackground.stopRippleAnimation();
                        // The path is read into the intent before mOutputFile is cleared; clearing
                        // it first would throw a NullPointerException on getPath.
                        Intent intent = new Intent(this, ActionActivity.class);
                        intent.putExtra("data", mOutputFile.getPath());
                        startActivity(intent);
                        mOutputFile = null;
                    }
                }
                break;
            case R.id.im_list:
                // Opening the list needs only storage permission; as with recording, a missing
                // grant just triggers the request.
                per = mPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!per) {
                    mPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
                        if (granted) {
                            Toast.makeText(getApplicationContext(), "Permission granted", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getApplicationContext(), "Permission not granted", Toast.LENGTH_SHORT).show();
                    }, Throwable::printStackTrace);
                } else {
                    startActivity(new Intent(this, ListActivity.class));
                }
                break;
        }
    }

    /**
     * Set when recording starts and read by the handler to compute elapsed time.
     */
    private long timeStart;
    private Handler handler;

    /**
     * Hides the list button for the duration, so the list cannot open mid-recording.
     */
    private void startRecord() {
        timeStart = System.currentTimeMillis();
        imList.setVisibility(View.GONE);
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/data");
            if (!file.exists()) {
                file.mkdirs();
            }
            // The name is fixed, and FileOutputStream truncates it on opening, so each recording
            // replaces the previous one.
            mOutputFile = new File(file, "audio1.pcm");
            mOutputFile.createNewFile();
            mFileOutputStream = new FileOutputStream(mOutputFile);
            mStreamAudioRecorder.start(new StreamAudioRecorder.AudioDataCallback() {
                @Override
                public void onAudioData(byte[] data, int size) {
                    // Chunks that arrive after stopRecord has nulled the stream are dropped rather
                    // than written to a closed stream.
                    if (mFileOutputStream != null) {
                        try {
                            mFileOutputStream.write(data, 0, size);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // One message per chunk drives the elapsed-time label; the message number
                        // itself is not read by the handler.
                        handler.sendEmptyMessage(1);
                    }
                }

                @Override
                public void onError() {
                    // The recorder reports from its own thread; the toast needs the main one.
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Record fail", Toast.LENGTH_SHORT).show());
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // No stream was opened, so the next tap starts a recording instead of stopping one.
            mOutputFile = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording still running when the screen closes frees the microphone and its file.
        if (mOutputFile != null) {
            stopRecord();
        }
    }

    /**
     * The recorder stops before the stream closes, so no further chunk is written after the close.
     * mOutputFile is cleared by the caller, not here.
     */
    private void stopRecord() {
        mStreamAudioRecorder.stop();
        try {
            mFileOutputStream.close();
            mFileOutputStream = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
