package com.ixtenix.funnetworks.ui;

/**
 * Something shown to the user that can be cancelled.
 */
public interface Component {
	/**
	 * The user cancelled it (back key, close button).
	 */
	void onCancel();
}
