/*
 * Holds `PopupNotifier`s in FIFO order and shows only the head, one at a time, while active.
 * Notifiers call `advance` when closed by touch or timeout. `pause` hides the head, and `activate`
 * shows it again with the new activity.
 */
package com.ixtenix.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

public class NotificationQueue {

	public static final String TAG = NotificationQueue.class.getName();
	
	private Queue<PopupNotifier> queue;
	
	private boolean active;
	private Activity activity;
	
	public NotificationQueue() {
		queue = new LinkedList<PopupNotifier>();
	}
	
	public final synchronized NotificationQueue enqueue(PopupNotifier n) {
		// While paused, a notifier is stored only if `alwaysQueue` is set; otherwise the call
		// leaves the queue unchanged.
		if (active || n.alwaysQueue) {
			queue.offer(n);
			n.queue = this;
			// A size of 1 means the queue was empty, so nothing else is on screen.
			if (queue.size() == 1 && active) {
				n.show();
			}
		}
		return this;
	}

	public final synchronized NotificationQueue advance() {
		if (active) {
			queue.poll();
			if (queue.size() != 0) {
				PopupNotifier head = queue.peek();
				head.activity = this.activity;
				head.show();
			}
		}
		return this;
	}
	
	public final synchronized NotificationQueue dropHead() {
		queue.poll();
		return this;
	}

	public final synchronized NotificationQueue activate(Activity activity) {
		if (active) {
			return this;
		}
		this.activity = activity;
		active = true;
		PopupNotifier head = queue.peek();
		if (head != null) {
			head.activity = activity;
			head.show();
		}
		return this;
	}
	
	public final synchronized NotificationQueue pause() {
		active = false;
		PopupNotifier head = queue.peek();
		if (head != null) {
			head.hide(false, 0);
		}
		return this;
	}
}
