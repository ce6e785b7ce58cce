package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * An OnTouchListener that dispatches MotionEvents to a containing View's
 * children
 * 
 * A Gesture can be attached to each child, so we can notify it on a Gesture
 * press/release event.
 */
public final class TouchDispatcher implements View.OnTouchListener {
	/** zone references */
	private final List<TouchZone> zones;

	/** touchZones that are being pressed per every pointer */
	private final TouchZone[] pointerZones = new TouchZone[10];

	public TouchDispatcher(List<TouchZone> zones) {
		this.zones = zones;
	}

	@Override
	final public boolean onTouch(View v, MotionEvent event) {
		// The raw action, including pointer index bits, goes to cancel calls. Gestures receive the
		// simplified one.
		final int action = event.getAction();
		int simplifiedAction = action & MotionEvent.ACTION_MASK;

		// map pointer-specific and cancel actions to plain down/up
		if (simplifiedAction == MotionEvent.ACTION_POINTER_UP) {
			simplifiedAction = MotionEvent.ACTION_UP;
		} else if (simplifiedAction == MotionEvent.ACTION_POINTER_DOWN) {
			simplifiedAction = MotionEvent.ACTION_DOWN;
		} else if (simplifiedAction == MotionEvent.ACTION_CANCEL) {
			simplifiedAction = MotionEvent.ACTION_UP;
		}

		// For every pointer in the event ...
		boolean foundZone;
		TouchZone zone;

		// simplifiedAction applies to every pointer in the event, including those that did not
		// change.
		for (int i = 0; i < event.getPointerCount(); i++) {
			int pid = event.getPointerId(i);

			// if the pointer id is beyond what we can serve, then return false
			if (pid >= pointerZones.length) {
				// Ids of 10 or more are never tracked, and returning false abandons the remaining
				// pointers of this event.
				return false;
			}

			// coordinates and child geometry
			float x = event.getX(i);
			float y = event.getY(i);
			int zx, zy;
			int zw, zh;
			foundZone = false;
			zone = null;

			if (TouchZone.activeZone == null) {
				// find the topmost zone under the pointer
				for (int idx = zones.size() - 1; idx >= 0; --idx) {
					// Zones are scanned from the end of the list, so the last added wins where
					// zones overlap.
					zone = zones.get(idx);
					zx = zone.getLeft();
					zy = zone.getTop();
					zw = zone.getWidth();
					zh = zone.getHeight();

					// check if the zone is visible and the event is inside of
					// the zone
					if (zone.getVisibility() == View.VISIBLE && x >= zx
							&& y >= zy && x < zx + zw && y < zy + zh) {
						foundZone = true;

						// if the current child is not the one that was already
						// being pressed, then press it
						if (zone != pointerZones[pid]) {
							zone.pressPointer(pid);

							// if the previous child is not being released,
							// then just cancel it
							if (pointerZones[pid] != null) {
								// get the geometry and the event coordinates
								// relative to the previous child

								pointerZones[pid].dispatchCancel(pid, action,
										(int) x - pointerZones[pid].getLeft(),
										(int) y - pointerZones[pid].getTop());
							}
						}

						// update the pointer event
						pointerZones[pid] = zone;

						// press the zone
						zone.dispatchTouch(pid, simplifiedAction, (int) x - zx,
								(int) y - zy);
						break;
					}
				}
			} else {
				// forward the event to the active zone
				zx = TouchZone.activeZone.getLeft();
				zy = TouchZone.activeZone.getTop();

				// press the zone
				TouchZone.activeZone.dispatchTouch(pid, simplifiedAction,
						(int) x - zx, (int) y - zy);
				// pointerZones is not updated while a zone is active.
				foundZone = true;
			}

			// if the pointer was not inside of any of the children, then cancel
			// it, just in case
			if (!foundZone) {
				if (pointerZones[pid] != null) {
					// get the geometry and the event coordinates relative to
					// the previous child
					pointerZones[pid].dispatchCancel(pid, action,
							(int) x - pointerZones[pid].getLeft(),
							(int) y - pointerZones[pid].getTop());
				}
				pointerZones[pid] = null;
			}

			// if the pointer was released on a zone, "forget" about it
			if (simplifiedAction == MotionEvent.ACTION_UP
					&& pointerZones[pid] != null) {
				// Clearing on up makes the next down on the same zone a fresh press, so
				// pressPointer is called again.
				pointerZones[pid] = null;
			}
		}

		// The event is always consumed once every pointer id is below 10.
		return true;
	}
}
