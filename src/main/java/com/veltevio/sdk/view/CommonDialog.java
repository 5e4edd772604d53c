/*
 * Builds and shows a one-message alert whose text, button label, cancelability and click callback
 * all come from a CommonDialogData.
 */
package com.veltevio.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * 提示框: 内容和确定按钮, 按钮关闭对话框并回调positiveBtnListener
 */
public class CommonDialog {

    public void show(Activity activity, final CommonDialogData data) {
        // Cancelable is the inverse of isSingleBtn, so a single-button dialog ignores back presses
        // and outside taps.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(data.content)
                .setPositiveButton(data.positiveBtnString, null)
                .setCancelable(!data.isSingleBtn)
                .create();
        dialog.show();
        // getButton returns the button only after show, and setting the button's own listener
        // replaces the dialog's default click handling, so the dismiss below is what closes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The callback runs after the dismiss and is optional.
                if (data.positiveBtnListener != null) {
                    data.positiveBtnListener.onClick(v);
                }
            }
        });
    }
}
