/*
 * Base for dialog controllers that makes show, hide and the two can-checks idempotent by guarding
 * them with the shown flag. The real work is left to the subclass hooks.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Dialog;

public abstract class BaseDialogController implements DialogControl {
	public Dialog dialog;
	
	public boolean shown = false;
	
	@Deprecated
	public void logEvent(String event, Object... params) {
		// Does nothing.
	}

	@Override
	public final boolean canShow() {
		return shown ? false : checkCanShow();
	}

	@Override
	public final void show() {
		// shown is set only after onShow returns, so if the hook throws, the controller stays
		// hidden.
		if (!shown) {
			onShow();
			shown = true;
		}
	}

	@Override
	public final void hide() {
		if (shown) {
			onHide();
			shown = false;
		}
	}

	@Override
	public final boolean canHide() {
		return !shown ? false : checkCanHide();
	}

	protected abstract void onShow();

	protected abstract void onHide();

	protected abstract boolean checkCanShow();

	protected abstract boolean checkCanHide();

}
