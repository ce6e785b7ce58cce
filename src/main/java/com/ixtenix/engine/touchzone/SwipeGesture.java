/*
 * Turns pointer moves into direction steps. Each event measures the offset from a reference point.
 * When the larger axis passes 20 pixels, it builds a step, releases the pointer through the zone
 * and moves the reference to the current point. With suppressRepeats, a step that matches the
 * previous event's direction is skipped. An up event queues a neutral action. With no observer,
 * actions run at once; with one, enqueue delays them by 200 ms and drops conflicting ones.
 */
package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;

import java.util.LinkedList;

final public class SwipeGesture extends Gesture {
	/**
	 * While this is null, enqueue runs each action immediately.
	 */
	protected SwipeObserver observer;

	/** the latest registered direction */
	private int direction;
	/** the direction registered on the previous touch event */
	private int lastDirection;
	/** receive the swipe directions from the SwipeGesture */
	protected DirectionListener horizontalListener;
	protected DirectionListener verticalListener;

	LinkedList<GestureAction> pendingEvents = new LinkedList<GestureAction>();
	/**
	 * The time of the last conflicting tagged action; a queued action runs only if it was created
	 * more than 200 ms after this.
	 */
	long lastEventTime;

	/** whether repeated swipes in the same direction are ignored */
	private boolean suppressRepeats = true;

	public SwipeGesture(TouchZone swipeZone, boolean suppressRepeats) {
		super(swipeZone);
		this.suppressRepeats = suppressRepeats;
	}

	/**
	 * A tagged action that differs from the queue head clears the queue and records its time, and
	 * an empty-tag action that differs is dropped; neither is added. Each added action posts a 200
	 * ms check that runs only the head, and only if the head is old enough and newer than
	 * lastEventTime. For example, x+1 at t=0 and then x-1 at t=100 clears the queue and sets
	 * lastEventTime to 100, so the check finds nothing.
	 */
	private void enqueue(GestureAction action) {
		if (observer == null) {
			action.execute();
		} else {
			if (pendingEvents.size() != 0) {
				GestureAction first = pendingEvents.getFirst();
				if (!action.equals(first)) {
					if (!action.tag.equals("")) {
						pendingEvents.clear();
						lastEventTime = action.timestamp;
					}
					return;
				}
				if (action.timestamp - first.timestamp > 400) {
					pendingEvents.removeFirst();
				}
			}

			pendingEvents.add(action);
			zone.postDelayed(new Runnable() {

				@Override
				public void run() {
					long now = System.currentTimeMillis();

					if (pendingEvents.size() != 0) {
						GestureAction first = pendingEvents.getFirst();
						if (now - first.timestamp >= 200) {
							pendingEvents.clear();
							if (first.timestamp - lastEventTime > 200) {
								first.execute();
							}
						}
					}
				}
			}, 200);
		}
	}

	@Override
	final protected void onTouch(int pid, int action, int x, int y) {
		// The count is still 0 on the first event after a press, because the base onTouch
		// increments it only at the end.
		if (pressCounts[pid] == 0) {
			downX[pid] = x;
			downY[pid] = y;
		}

		if (action != MotionEvent.ACTION_UP) {
			// offsets from the press coordinates
			int dx = x - downX[pid];
			int dy = y - downY[pid];

			// Ties go to the vertical axis: dx=30 and dy=-30 give direction 4.
			if (Math.abs(dx) > Math.abs(dy)) {
				// very small steps don't count as a valid move
				if (dx > 20) {
					direction = 2;
					if (isNewDirection(2)) {
						enqueue(new GestureAction("x+1") {
							@Override
							public void execute() {
								if (horizontalListener != null) {
									horizontalListener.onDirection(1);
								}
							}
						});
						// Moving the reference point makes the next step be measured from here;
						// when repeats are allowed, a steady drag yields one step every 20 pixels
						// or more.
						zone.releasePointer(pid);
						downX[pid] = x;
						downY[pid] = y;
					}
				} else if (dx < -20) {
					direction = 1;
					if (isNewDirection(1)) {
						enqueue(new GestureAction("x-1") {
							@Override
							public void execute() {
								if (horizontalListener != null) {
									horizontalListener.onDirection(-1);
								}
							}
						});
						zone.releasePointer(pid);
						downX[pid] = x;
						downY[pid] = y;
					}
				}
			} else {
				if (dy > 20) {
					direction = 3;
					if (isNewDirection(3)) {
						enqueue(new GestureAction("y+1") {
							@Override
							public void execute() {
								if (verticalListener != null) {
									verticalListener.onDirection(1);
								}
							}
						});
						zone.releasePointer(pid);
						downX[pid] = x;
						downY[pid] = y;
					}
				} else if (dy < -20) {
					direction = 4;
					if (isNewDirection(4)) {
						enqueue(new GestureAction("y-1") {
							@Override
							public void execute() {
								if (verticalListener != null) {
									verticalListener.onDirection(-1);
								}
							}
						});
						zone.releasePointer(pid);
						downX[pid] = x;
						downY[pid] = y;
					}
				}
			}
		} else {
			// Clearing direction lets the next press step in any direction; the neutral action has
			// an empty tag, so it never clears the queue.
			direction = 0;
			enqueue(new GestureAction("") {
				@Override
				public void execute() {
					if (horizontalListener != null) {
						horizontalListener.onDirection(0);
					}
					// If one listener serves both axes, it gets a single 0.
					if (horizontalListener != verticalListener) {
						if (verticalListener != null) {
							verticalListener.onDirection(0);
						}
					}
				}
			});
		}

		super.onTouch(pid, action, x, y);
		lastDirection = direction;
	}

	@Override
	protected final void onPress(int pid) {
		super.onPress(pid);
	}

	/**
	 * This bypasses enqueue, so listeners get 0 immediately, once before and once after the
	 * direction fields are reset.
	 */
	@Override
	protected final void onCancel(int pid, int action, int x, int y) {
		super.onCancel(pid, action, x, y);
		if (horizontalListener != null) {
			horizontalListener.onDirection(0);
		}
		if (horizontalListener != verticalListener) {
			if (verticalListener != null) {
				verticalListener.onDirection(0);
			}
		}
		lastDirection = 0;
		direction = 0;
		if (horizontalListener != null) {
			horizontalListener.onDirection(0);
		}
		if (horizontalListener != verticalListener) {
			if (verticalListener != null) {
				verticalListener.onDirection(0);
			}
		}
	}

	@Override
	protected final void onRelease(int pid) {
		super.onRelease(pid);
	}

	/**
	 * With suppression on, a step counts only if it differs from the previous event's direction.
	 */
	private boolean isNewDirection(int d) {
		if (!suppressRepeats) {
			return true;
		}
		return d != lastDirection;
	}

	/**
	 * Returns this so the setters can be chained.
	 */
	public final SwipeGesture setHorizontalListener(DirectionListener l) {
		this.horizontalListener = l;
		return this;
	}

	public final SwipeGesture setVerticalListener(DirectionListener l) {
		this.verticalListener = l;
		return this;
	}
}
