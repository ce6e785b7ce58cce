/*
 * Callback for a dialog's OK button, adding onAccept to the inherited onCancel.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.funnetworks.ui.Component;

public interface ActionCallback extends Component {
    void onAccept();
}
