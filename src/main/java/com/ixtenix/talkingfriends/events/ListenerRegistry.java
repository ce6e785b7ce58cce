package com.ixtenix.talkingfriends.events;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds event listeners and it's associated event ids.
 */
public class ListenerRegistry {
	final static String TAG = ListenerRegistry.class.getName();
	/**
	 * Keyed by event id; package-private so EventDispatcher reads and writes it directly.
	 */
	final Map<Integer, Set<EventListener>> listenersByEvent = new HashMap<Integer, Set<EventListener>>();
}
