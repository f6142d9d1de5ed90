/*
 * A loading dialog drawn with DialogTheme and the dialog_loading layout. Callers create it, show
 * it while work runs, and close it afterwards.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.gallanex.changevoice.vocalrecorder.musicforfun.free.R;

/**
 * Shows a spinner while the app waits; the caller cancels it when the work is done.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.DialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set in onCreate, so it is inflated on the first show() and not in the
        // constructor.
        setContentView(R.layout.dialog_loading);
    }
}
