/*
 * Forwards a release on the parental gate's close control to that view's close listener, passing
 * along the view's current dialog.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.ixtenix.funnetworks.ui.touch.PressHighlighter;

final class CloseTouchListener extends PressHighlighter {

    final O7ParentalGateDialogView dialogView;

    CloseTouchListener(O7ParentalGateDialogView dialogView)
    {
        this.dialogView = dialogView;
    }

    @Override
    public final void onRelease(View v, MotionEvent event) {
        super.onRelease(v, event);

        // Both fields are read at release time, so clearing either one later disables this
        // callback.
        if ((dialogView.closeListener != null) && (dialogView.dialog != null)) {
            dialogView.closeListener.onClick(dialogView.dialog);
        }
    }
}
