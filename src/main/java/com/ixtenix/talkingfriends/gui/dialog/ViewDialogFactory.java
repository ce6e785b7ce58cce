/*
 * Builds a ConfirmDialog tied to the callback, with an optional title and a message read from
 * string resources, on the same title rule as DialogFactory.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.ixtenix.funnetworks.ui.Showable;
import com.ixtenix.funnetworks.ui.dialog.ConfirmDialog;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;

public final class ViewDialogFactory {
    public static Dialog create(Context context, int titleResId, int textResId, Showable callback) {
        String title;
        String text;
        // Ids of zero or below leave the title null.
        if (titleResId > 0) {
            title = context.getString(titleResId);
        } else {
            title = null;
        }
        text = context.getString(textResId);
        ConfirmDialog dialog = new ConfirmDialog(context, callback);
        O7AlertDialogView view = dialog.getView();
        view.setTitle(title);
        view.setMessage(text);
        // initView runs after the title and message are set on the view.
        dialog.initView();
        return dialog;
    }
}
