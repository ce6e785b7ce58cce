package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingpierre.R;

import java.util.Random;

/**
 * Parental check that shows three random numbers as words, to be entered on a digit keypad. The setup runs only on the first show.
 */
final public class ParentalGateDialog extends BaseDialog {

    public O7ParentalGateDialogView view;

    public ParentalGateDialog(Context context) {
        super((O7ParentalGateDialogView) View.inflate(context, AppResources.Layout.o7_dialog_parental_gate, null));

        view = (O7ParentalGateDialogView) content.getDialogView();
        setCanceledOnTouchOutside(true);
    }

    public final void show() {
        // finished guards the one-time setup, so showing again keeps the same numbers and cleared
        // answers.
        if (!view.finished) {
            if (view.getOnCloseButtonListener() == null) {
                // The default close only dismisses; a listener set beforehand is kept.
                view.setOnCloseButtonListener(new O7ParentalGateDialogView.OnCloseButtonListener() {
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
            }
            view.dialog = this;

            // Pick three random digits and show them as words; the keypad answers with digits
            Random random = new Random();
            String[] numberNames = view.getResources().getStringArray(R.array.dialog_parental_numbers);
            for (int i = 0; i < view.correctCode.length; i++) {
                // Values index the number-name array (one word per digit, from zero). Repeated
                // numbers are possible.
                view.correctCode[i] = random.nextInt(numberNames.length);
            }
            view.firstShowNumber.setText(numberNames[view.correctCode[0]]);
            view.secondShowNumber.setText(numberNames[view.correctCode[1]]);
            view.thirdShowNumber.setText(numberNames[view.correctCode[2]]);
            view.resetInput();
            view.setupButtons(view.buttonsLayout1);
            view.setupButtons(view.buttonsLayout2);
            view.closeButton.setOnTouchListener(new CloseTouchListener(view));
            view.clearButton.setOnTouchListener(new ResetInputTouchListener(view));
            view.finished = true;
        }
        super.show();
    }

}
