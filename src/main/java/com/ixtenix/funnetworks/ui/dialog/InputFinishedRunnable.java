/*
 * Delivers the parental gate's pass result to its input-finished listener; the gate view posts it
 * half a second after an entry completes.
 */
package com.ixtenix.funnetworks.ui.dialog;

final class InputFinishedRunnable implements Runnable {

    final O7ParentalGateDialogView dialogView;

    InputFinishedRunnable (O7ParentalGateDialogView dialogView) {
       this.dialogView = dialogView;
    }

    @Override
    public final void run() {
        // Skipped if dismiss nulled the dialog during that delay.
        if ((dialogView.inputFinishedListener != null) && (dialogView.dialog != null)) {
            dialogView.inputFinishedListener.onInputFinished(dialogView.dialog, dialogView.passed);
        }
    }
}
