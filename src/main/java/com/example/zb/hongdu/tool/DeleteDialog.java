package com.example.zb.hongdu.tool;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;

/**
 * Asks the user to confirm a deletion and runs the deletion on confirm. Callers hand in the
 * application context, which has no window, so the dialog is shown over the main activity then.
 */
public class DeleteDialog {

    private final Context context;
    private final int themeResId;

    public DeleteDialog(Context context, int themeResId) {
        this.context = context instanceof Activity ? context : HDApplication.mainActivity;
        this.themeResId = themeResId;
    }

    public void showNormalDialog(String message, final Runnable onConfirm) {
        new AlertDialog.Builder(context, themeResId)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
