package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.ixtenix.funnetworks.AppResources;

import java.util.Random;

/**
 * Parental check that shows three random numbers as words. The setup runs only on the first show.
 */
final public class ParentalGateDialog extends BaseDialog {

    public O7ParentalGateDialogView view;

    public ParentalGateDialog(Context context) {
        super((O7ParentalGateDialogView) View.inflate(context, AppResources.LayoutIds.o7_dialog_parental_gate, null));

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

            // Pick three random numbers and show them as words
            Random random = new Random();
            String[] numberNames = view.getResources().getStringArray(AppResources.Array.dialog_parental_numbers);
            for (int i = 0; i < view.numbers.length; i++) {
                // Values 0..5 index the number-name array, so it needs at least six entries.
                // Repeated numbers are possible.
                view.numbers[i] = random.nextInt(6);
            }
            view.firstNumberText.setText(numberNames[view.numbers[0]]);
            view.secondNumberText.setText(numberNames[view.numbers[1]]);
            view.thirdNumberText.setText(numberNames[view.numbers[2]]);
            view.clearAnswer(view.firstAnswerView);
            view.clearAnswer(view.secondAnswerView);
            view.okButton.setOnTouchListener(new O7ParentalGateDialogView.OkButtonTouchListener(view));
            view.clearButton.setOnTouchListener(new O7ParentalGateDialogView.ClearButtonTouchListener(view));
            view.finished = true;
        }
        super.show();
    }

}
