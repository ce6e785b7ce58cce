/*
 * Receives swipe steps from SwipeGesture: -1 or 1, and 0 on release.
 */
package com.ixtenix.engine.touchzone;

public interface DirectionListener {
	public void onDirection(int dx);
}
