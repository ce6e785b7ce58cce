/*
 * Inflates the alert layout as its dialog content. On show it runs initView while the view reports
 * no listeners attached, and initView links the view to this dialog.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.view.View;

import com.ixtenix.talkingfriends.AppResources;

public class O7AlertDialog extends BaseDialog {

    protected O7AlertDialogView view;

    public O7AlertDialog(Context context) {
        super((O7AlertDialogView) View.inflate(context, AppResources.Layout.o7_alert_dialog, null));
        view = (O7AlertDialogView) content.getDialogView();
    }

    public void show() {
        if (!view.listenersAttached) {
            initView();
        }
        super.show();
    }

    /**
     * Overrides such as ConfirmDialog's set their button listeners first and then call this.
     */
    public void initView() {
        view.attachDialog(this);
    }

    public final O7AlertDialogView getView() {
        return view;
    }

}
