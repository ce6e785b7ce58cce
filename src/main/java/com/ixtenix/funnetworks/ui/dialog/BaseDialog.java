/*
 * Shows a DialogContent view in a themed fullscreen Dialog and passes cancel and dismiss to that
 * content before the framework handles them. Added dismiss listeners run once, on the first
 * dismiss that still has content, and then the content and the listener list are dropped.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.view.WindowManager;

import com.ixtenix.talkingpierre.R;

import java.util.LinkedList;

public class BaseDialog extends Dialog {

    public DialogContent content;

    public boolean canceled = false;
    public boolean dismissed = false;

    private LinkedList<OnDismissListener> dismissListeners = new LinkedList<OnDismissListener>();

    public BaseDialog(DialogContent content) {
        super(content.getDialogView().getContext(), R.style.O7DialogTheme);
        this.content = content;
        setContentView(content.getDialogView());
        setCanceledOnTouchOutside(false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void cancel() {
        if (content != null) {
            content.cancel();
        }
        super.cancel();
    }

    /**
     * When content is present, the content is told first, then each added listener gets this
     * dialog, and then the window closes. Later calls find content null and only reach the
     * framework dismiss.
     */
    public void dismiss() {
        if (content == null) {
            super.dismiss();
        } else {
            content.dismiss();
            for (OnDismissListener listener : dismissListeners) {
                listener.onDismiss(this);
            }
            dismissListeners.clear();
            super.dismiss();
            dismissListeners = null;
            content = null;
        }
    }

    public final void addOnDismissListener(OnDismissListener listener) {
        dismissListeners.add(listener);
    }

}
