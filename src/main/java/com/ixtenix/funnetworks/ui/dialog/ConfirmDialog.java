/*
 * Binds an alert dialog's buttons to a Showable: the positive button calls show, the negative
 * button calls hide, and a cancel calls onCancel, each skipped when the Showable is null.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.Showable;

final public class ConfirmDialog extends O7AlertDialog {

    private Showable mListener;

    public ConfirmDialog(Context context, Showable listener) {
        super(context);
        mListener = listener;
    }

    /**
     * Listeners are set before super.initView so they exist when the view is attached to this
     * dialog; both buttons dismiss the dialog after notifying the Showable.
     */
    public final void initView() {
        view.setOnPositiveButtonListener(new O7AlertDialogView.OnPositiveButtonListener() {
            public void onClick(Dialog dialog) {
                if (mListener != null) {
                    mListener.show();
                }
                dialog.dismiss();
            }
        });

        view.setOnNegativeButtonListener(new O7AlertDialogView.OnNegativeButtonListener() {
            public void onClick(Dialog dialog) {
                if (mListener != null) {
                    mListener.hide();
                }
                dialog.dismiss();
            }
        });

        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });
        super.initView();
    }

}
