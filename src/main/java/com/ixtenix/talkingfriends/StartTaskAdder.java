/*
 * Adds a runnable to the proxy's onStart tasks and runs it at once when startCount shows the
 * activity started.
 */
package com.ixtenix.talkingfriends;

public final class StartTaskAdder implements Runnable {

	final MainProxy proxy;
	final Runnable runnable;

	public StartTaskAdder(MainProxy proxy, Runnable runnable) {
		this.proxy = proxy;
		this.runnable = runnable;
	}

	@Override
	public final void run() {
		proxy.onStartTasks.add(runnable);
		if (proxy.startCount > 0)
			runnable.run();
	}
}
