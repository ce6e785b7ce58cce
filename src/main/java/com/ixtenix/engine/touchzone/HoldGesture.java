/*
 * Detects a tap or hold by a pointer that stays within 15 pixels of where it went down. The first
 * down event records a press time, and moving too far or passing triggerMillis plus 100 ms clears
 * it. If the press time is still set when the pointer lifts, or when a delayed check runs, the
 * listener gets onTrigger; if it is cleared when the pointer lifts, the listener gets onCancel.
 */
package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;

final public class HoldGesture extends Gesture {
	/** when the last press occurred */
	long[] pressTimes = new long[10];

	TriggerListener listener;

	public HoldGesture(TouchZone owner) {
		super(owner);
	}

	@Override
	final protected void onTouch(final int pointerID, int action, int x, int y) {
		if (pressCounts[pointerID] == 0 && action == MotionEvent.ACTION_DOWN) {
			pressTimes[pointerID] = System.currentTimeMillis();
			downX[pointerID] = x;
			downY[pointerID] = y;
		}

		// check the distance from the press coordinates
		long now = System.currentTimeMillis();
		int dx = downX[pointerID] - x;
		int dy = downY[pointerID] - y;
		// 225 is 15 squared, so a move of (10, 12) gives 244 and drops the press.
		if (dx * dx + dy * dy > 225) {
			pressTimes[pointerID] = 0;
		}

		// drop presses older than the trigger time plus a margin
		if (now - pressTimes[pointerID] > zone.triggerMillis + 100) {
			pressTimes[pointerID] = 0;
		}

		if (action == MotionEvent.ACTION_UP) {
			if (pressTimes[pointerID] != 0) {
				if (listener != null) {
					listener.onTrigger();
				}

				// immediately cancel
				zone.dispatchCancel(pointerID, action, x, y);
			} else {
				if (listener != null) {
					listener.onCancel();
				}
			}
		} else {
			if (pressTimes[pointerID] != 0) {
				// Each non-up event with a live press time posts its own check, so several checks
				// can be pending; releasePointer clears the time when this gesture is in the
				// zone's chain, so the later checks do nothing.
				zone.postDelayed(new Runnable() {

					@Override
					public void run() {
						// trigger if the press is still held
						if (pressTimes[pointerID] != 0) {
							if (listener != null) {
								listener.onTrigger();
							}
							zone.releasePointer(pointerID);
						}

					}
				}, zone.triggerMillis);
			}
		}
		super.onTouch(pointerID, action, x, y);
	}

	@Override
	protected final void onPress(int pointerID) {
		pressTimes[pointerID] = 0;
		super.onPress(pointerID);
	}

	@Override
	protected final void onRelease(int pointerID) {
		pressTimes[pointerID] = 0;
		super.onRelease(pointerID);
	}

	@Override
	protected final void onCancel(int pointerID, int action, int x, int y) {
		if (listener != null) {
			listener.onCancel();
		}
		pressTimes[pointerID] = 0;
		super.onCancel(pointerID, action, x, y);
	}
}
