/*
 * Clears the parental gate's entered digits when its control is released, but only while that
 * control is enabled.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.ixtenix.funnetworks.ui.touch.PressHighlighter;

final class ResetInputTouchListener extends PressHighlighter {

    final O7ParentalGateDialogView dialogView;

    ResetInputTouchListener(O7ParentalGateDialogView dialogView) {
        this.dialogView = dialogView;
    }

    @Override
    public final void onRelease(View v, MotionEvent event) {
        super.onRelease(v, event);
        // The gate disables its clear button once the code is complete, so a late tap there leaves
        // the finished entry intact.
        if (v.isEnabled()) {
           dialogView.resetInput();
        }
    }
}
