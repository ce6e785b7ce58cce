/*
 * An empty marker; setting one on SwipeGesture makes enqueue delay and filter actions.
 */
package com.ixtenix.engine.touchzone;

public interface SwipeObserver {
}
