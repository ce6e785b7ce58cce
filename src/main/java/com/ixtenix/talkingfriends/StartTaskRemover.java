/*
 * Removes a runnable from the proxy's onStart tasks so later onStart calls skip it; an absent
 * runnable changes nothing.
 */
package com.ixtenix.talkingfriends;

public final class StartTaskRemover implements Runnable {

	final MainProxy proxy;
	final Runnable runnable;

	public StartTaskRemover(MainProxy proxy, Runnable runnable) {
		this.proxy = proxy;
		this.runnable = runnable;
	}

	@Override
	public final void run() {
		proxy.onStartTasks.remove(runnable);
	}
}
