/*
 * Show and hide operations, each paired with a check that asks whether it is allowed right now.
 */
package com.ixtenix.funnetworks.ui;

public interface DialogControl {
	boolean canShow();
	
	void show();
	
	void hide();
	
	boolean canHide();
}
