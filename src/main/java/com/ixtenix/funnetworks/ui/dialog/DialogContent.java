/*
 * Lets a view act as dialog content by supplying the view that a BaseDialog displays.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.DialogInterface;
import android.view.View;

public interface DialogContent extends DialogInterface {
    public View getDialogView();
}
