/*
 * Two synchronized methods with empty bodies; each call only enters and leaves this instance's
 * monitor.
 */
package com.ixtenix.talkingfriends;

public final class SyncLock {
	
	public final synchronized void acquire() {
	}
	
	public final synchronized void release() {
	}
}
