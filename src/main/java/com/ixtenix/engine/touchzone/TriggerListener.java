/*
 * Receives HoldGesture results: onTrigger on a tap or hold, onCancel otherwise.
 */
package com.ixtenix.engine.touchzone;

public interface TriggerListener {
	public void onTrigger();
	public void onCancel();
}
