/*
 * Callback contract with one hook for acceptance and one for cancellation.
 */
package com.ixtenix.funnetworks.push;

public interface PushSubscribeListener {
	
	public void onAccepted();
	
	public void onCancelled();
}
