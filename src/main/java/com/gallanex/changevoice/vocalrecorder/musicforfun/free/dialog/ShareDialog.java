/*
 * Pops up a cancelable menu of five text views (tv_del, tv_share, tv_alarm, tv_noti, tv_ring) and
 * reports which one was tapped through ShareResult. The views are looked up in onCreate, after the
 * layout is set.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.gallanex.changevoice.vocalrecorder.musicforfun.free.R;

public class ShareDialog extends Dialog implements View.OnClickListener {
    private ShareResult shareResult;

    public ShareDialog(@NonNull Context context, ShareResult shareResult) {
        super(context, R.style.DialogTheme);
        this.shareResult = shareResult;
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        findViewById(R.id.tv_del).setOnClickListener(this);
        findViewById(R.id.tv_share).setOnClickListener(this);
        findViewById(R.id.tv_alarm).setOnClickListener(this);
        findViewById(R.id.tv_noti).setOnClickListener(this);
        findViewById(R.id.tv_ring).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The raw view id is passed on, so the caller tells the choices apart by comparing it with
        // R.id values. The dialog closes after any choice.
        shareResult.onShareClick(v.getId());
        cancel();
    }

    public interface ShareResult {
        void onShareClick(int id);
    }
}
