/*
 * Extends the alert dialog view with a reward line that stays hidden at runtime until
 * setPushRewardAmountAndIcon fills it in and shows it. Inflation runs the base setup first, so the
 * base class has already loaded the font before it is applied to the reward text.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixtenix.talkingfriends.AppResources;

public class O7PushDialogView extends O7AlertDialogView {

    private TextView rewardText;

    public O7PushDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public O7PushDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public O7PushDialogView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        rewardText = (TextView) findViewById(AppResources.Id.o7DialogPushTextReward);

        if (isInEditMode()) {
            title.setText(AppResources.String.dialog_push_subscribe_title);
            message.setText(AppResources.String.dialog_push_subscribe_text);
            rewardText.setText("+2");
            buttonPositive.setVisibility(GONE);
            buttonNegative.setVisibility(GONE);
            buttonNeutral.setVisibility(VISIBLE);
            buttonClose.setVisibility(VISIBLE);
        } else {
            rewardText.setVisibility(GONE);
        }

        if (customFont != null) {
            rewardText.setTypeface(customFont);
        }
    }

    /**
     * Unlike the base version, this leaves the separator line alone; because the base
     * onFinishInflate calls setTitle(null), this override runs there too, so the separator keeps
     * its layout visibility.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title.setText(title);

        if (title != null) {
            this.title.setVisibility(VISIBLE);
        } else {
            this.title.setVisibility(GONE);
        }
    }

    /**
     * An amount of 2 shows "+2 " with the drawable at the right; a resourceId of 0 shows no
     * drawable.
     */
    public void setPushRewardAmountAndIcon(int rewardAmount, int resourceId) {
        rewardText.setText("+" + rewardAmount + " ");
        rewardText.setCompoundDrawablesWithIntrinsicBounds(0, 0, resourceId, 0);
        rewardText.setVisibility(VISIBLE);


    }

}
