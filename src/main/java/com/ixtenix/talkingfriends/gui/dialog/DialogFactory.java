/*
 * Builds a plain AlertDialog with an optional title, a message and one neutral OK button. OK calls
 * the callback's onAccept and cancelling calls its onCancel; a null callback turns both into
 * no-ops.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixtenix.talkingfriends.AppResources;

public final class DialogFactory {
    public static Dialog create(Context context, int titleResId, int textResId, final ActionCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Only positive ids set a title, so callers such as NoInternetDialogs pass -1 for an
        // untitled dialog.
        if (titleResId > 0) {
            builder.setTitle(titleResId);
        }
        builder.setMessage(textResId);
        builder.setNeutralButton(AppResources.String.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onAccept();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        return builder.create();
    }
}
