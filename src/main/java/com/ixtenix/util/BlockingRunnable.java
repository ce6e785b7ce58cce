/*
 * Runs a task on a Handler's thread while the calling thread blocks until `condition` is signalled
 * or the wait is interrupted. `SyncTask` is an abstract Runnable that holds a public lock and
 * condition.
 */
package com.ixtenix.util;

import android.os.Handler;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class BlockingRunnable implements Runnable {

	Runnable task;

	private Handler handler;

	public Lock lock = new ReentrantLock();
	public Condition condition = lock.newCondition();
	
	public BlockingRunnable(Handler handler, Runnable task) {
		this.handler = handler;
		this.task = task;
	}

	public final void run() {
		lock.lock();
		try {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					task.run();
				}
			});
			try {
				// `await` releases `lock` while waiting, so another thread can take the lock to
				// signal. An interrupt ends the wait silently.
				condition.await();
			} catch (InterruptedException e) {
			}
		} finally {
			lock.unlock();
		}
	}
	
	
	public static abstract class SyncTask implements Runnable {
		public Lock lock;
		public Condition condition;
	}

}
