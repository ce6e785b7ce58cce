/*
 * Shows the push layout as a BaseDialog and attaches its view to this dialog on a show while the
 * view reports no listeners attached.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.view.View;

import com.ixtenix.talkingfriends.AppResources;

final public class PushDialog extends BaseDialog {

    protected O7PushDialogView view;

    public PushDialog(Context context) {
        super((O7PushDialogView) View.inflate(context, AppResources.Layout.o7_dialog_push, null));
        view = (O7PushDialogView) content.getDialogView();
    }

    public final void show() {
        if (!view.listenersAttached) {
            initView();
        }
        super.show();
    }

    /**
     * Final here, so attaching the view is the only setup a show performs.
     */
    public final void initView() {
        view.attachDialog(this);
    }

    public final O7PushDialogView getView() {
        return view;
    }

}
