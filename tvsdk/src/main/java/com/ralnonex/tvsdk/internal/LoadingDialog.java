/*
 * Builds and shows a loading dialog in one call to the static show, which is the only way to
 * create one because the constructor is private.
 */
package com.ralnonex.tvsdk.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.ralnonex.tvsdk.R;

/**
 * A dialog with a spinner and a message.
 */
class LoadingDialog extends Dialog {

    private LoadingDialog(Context context) {
        super(context);
    }

    static LoadingDialog show(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setContentView(R.layout.dialog_loading);
        ((TextView) dialog.findViewById(R.id.tv_loading_message)).setText(message);
        // The back key cancels it only when a cancel listener is given; otherwise the caller must
        // dismiss it.
        dialog.setCancelable(cancelListener != null);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
