/*
 * Records the id and wall-clock time of the last fired event in one shared instance; fireEvent
 * notifies nobody.
 */
package com.ixtenix.events;

/**
 * Game-wide event ids. It keeps the last event fired and when, so callers can tell how long the
 * game has been quiet.
 */
public final class EventBus {

	/** Fired when the game has been idle for longer than eventInterval. */
	public static final int idleEvent = 1;

	/** Fired when a streamed sound has stopped. */
	public static final int SOUND_STOPPED = 2;

	/** Quiet time in ms before an idle event is fired again. */
	public static long eventInterval = 10000L;

	private static EventBus instance;

	public volatile long lastEventTime;
	public volatile int lastEvent;

	private EventBus() {
	}

	public static synchronized EventBus getInstance() {
		if (instance == null) {
			instance = new EventBus();
		}
		return instance;
	}

	public final void fireEvent(int eventId) {
		lastEvent = eventId;
		// Compared with eventInterval to measure quiet time; as wall-clock time, it moves when the
		// clock is changed.
		lastEventTime = System.currentTimeMillis();
	}
}
