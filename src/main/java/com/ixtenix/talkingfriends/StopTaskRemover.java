/*
 * Removes a runnable from the proxy's onStop tasks, so later onStop calls skip it; absent ones
 * change nothing.
 */
package com.ixtenix.talkingfriends;

public final class StopTaskRemover implements Runnable {

	final MainProxy proxy;
	final Runnable runnable;

	public StopTaskRemover(MainProxy proxy, Runnable runnable) {
		this.proxy = proxy;
		this.runnable = runnable;
	}

	@Override
	public final void run() {
		proxy.onStopTasks.remove(runnable);
	}
}
