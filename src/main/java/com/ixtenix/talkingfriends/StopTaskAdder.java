/*
 * Adds a runnable to the proxy's onStop tasks and runs it at once when startCount is zero, meaning
 * stopped.
 */
package com.ixtenix.talkingfriends;

public final class StopTaskAdder implements Runnable {

	final MainProxy proxy;
	final Runnable runnable;

	public StopTaskAdder(MainProxy proxy, Runnable runnable) {
		this.proxy = proxy;
		this.runnable = runnable;
	}

	@Override
	public final void run() {
		proxy.onStopTasks.add(runnable);
		if (proxy.startCount == 0)
			runnable.run();
	}
}
