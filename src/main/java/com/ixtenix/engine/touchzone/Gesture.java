package com.ixtenix.engine.touchzone;

import com.ixtenix.funnetworks.util.ThreadUtil;

/**
 * Defines an event chain that is triggered by a gesture. It is attached to a
 * TouchZone. Can be combined to create more complex gestures.
 */
public class Gesture {
	/** the next gesture in the chain, or null */
	protected Gesture next;

	/** the zone this gesture is attached to */
	protected TouchZone zone;

	/** the number of touch events for a given pointer since its press */
	protected int[] pressCounts;
	/** the x coordinate of the pointer press */
	protected int[] downX;
	/** the y coordinate of the pointer press */
	protected int[] downY;

	/**
	 * Per-pointer arrays have 10 slots, matching TouchDispatcher's limit, so pointer ids must be 0
	 * to 9.
	 */
	public Gesture(TouchZone owner) {
		this.zone = owner;
		pressCounts = new int[10];
		downX = new int[10];
		downY = new int[10];
	}

	protected void onTouch(int pointerID, int action, int x, int y) {
		ThreadUtil.checkMainThread();
		// The count is incremented after subclass logic, so a subclass sees 0 on the first event
		// after a press.
		pressCounts[pointerID]++;
		if (next != null) {
			next.onTouch(pointerID, action, x, y);
		}
	}

	protected void onCancel(int pointerID, int action, int x, int y) {
		ThreadUtil.checkMainThread();
		if (next != null) {
			next.onCancel(pointerID, action, x, y);
		}
		pressCounts[pointerID] = 0;
	}

	protected void onRelease(int pointerID) {
		ThreadUtil.checkMainThread();
		if (next != null) {
			next.onRelease(pointerID);
		}
		pressCounts[pointerID] = 0;
	}

	protected void onPress(int pointerID) {
		ThreadUtil.checkMainThread();
		// The count is reset before forwarding, so every gesture in the chain starts the new press
		// at 0.
		pressCounts[pointerID] = 0;
		if (next != null) {
			next.onPress(pointerID);
		}
	}
}
