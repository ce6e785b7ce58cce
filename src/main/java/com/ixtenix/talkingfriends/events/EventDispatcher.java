package com.ixtenix.talkingfriends.events;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Simple event bus.
 * 
 * All methods (listener add/remove, fire ...) must be called from same thread
 * that created EventDispatcher.
 * 
 * @see EventListener
 */
public class EventDispatcher {
	private static final String TAG = EventDispatcher.class.getName();
	
	/**
	 * Register / unregister listeners and fire events.
	 */
	private final ListenerRegistry registry;

	/**
	 * Created lazily on first call, so the instance binds to the looper of whichever thread first
	 * calls getInstance.
	 */
	private static EventDispatcher instance = null;
	
	/** Returns singleton instance for global event dispatcher. */
	public static EventDispatcher getInstance() {
		if(instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}
	
	/**
	 * Event dispatcher is bound to handler on which it was created.
	 */
	private final Handler handler;

	/**
	 * Construct eventbus bound to current looper.
	 * Handler will be created internally.
	 */
	public EventDispatcher() {
		// new Handler() takes the calling thread's looper, so building a dispatcher on a thread
		// without a looper throws.
		this(new Handler());
	}
	
	/**
	 * Construct eventbus bound to same looper as handler.
	 */
	private EventDispatcher(Handler handler) {
		this.handler = handler;
		this.registry = new ListenerRegistry();
	}

	/**
	 * Convenience method. Same as {@link EventDispatcher#fireWithData(int, Object)
	 * fireWithData(eventId, null)}.
	 * 
	 * @param eventId - event id to distinguish event from others.
	 */
	public final void fire(int eventId) {
		fireWithData(eventId, null);
	}
	
	/**
	 * Fires event to all listeners.
	 * 
	 * If no listener was added or all listeners were removed before firing, no exception is thrown.
	 * 
	 * If listener will be added/removed inside same Listner#onEvent method, it will be no effect to current logic.
	 * For this purpose internal temp ArrayList is created.
	 * 
	 * TODO: Catch exceptions in onEvent methods?
	 * 
	 * @param eventId - event id to distinguish event from others.
	 * @param data - optional data (extra value) to pass to listeners.
	 */
	public final void fireWithData(int eventId, Object data) {
		assertMainThread();
		// An id with no listeners ever added yields null here.
		Set<EventListener> listeners = registry.listenersByEvent.get(eventId);
		if(listeners != null && !listeners.isEmpty()) {
			// copy to support modiciations inside onEvent-callbacks
			ArrayList<EventListener> lst = new ArrayList<EventListener>(listeners);
			// Iterates the snapshot, so a listener removed during this loop still gets the current
			// event and one added does not. HashSet order is unspecified, so listeners run in no
			// fixed order. An exception from onEvent ends the loop and later listeners are not
			// called.
			for (EventListener listener : lst) {
				listener.onEvent(eventId, data);
			}
		}
	}
	
	/**
	 * Just like {@link EventDispatcher#fireWithData(int, Object)}, but executed async on event loop.
	 */
	public final void postEvent(final int eventId, final Object data) {
		// postEvent does no thread check, so it can be called from any thread; the actual fire
		// runs later on the handler's looper thread, where assertMainThread passes.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				fireWithData(eventId, data);
			}
		});
	}
	
	/**
	 * Adds listener for some eventId. Each event can have multiple listeners.
	 * 
	 * If same listener exists (double add), change will not be made.
	 * 
	 * @param eventId - event id to distinguish event from others.
	 * @param listener - will receive callbacks about event.
	 *  
	 * @see EventListener
	 */
	public final void addListener(int eventId, EventListener listener) {
		assertMainThread();
		Set<EventListener> listeners = registry.listenersByEvent.get(eventId);
		if(listeners == null) {
			// A set is created on first add and stays in the map even after it becomes empty.
			listeners = new HashSet<EventListener>();
			registry.listenersByEvent.put(eventId, listeners);
		}
		// A second add of an equal listener is a no-op, by the listener's equals and hashCode.
		listeners.add(listener);
	}
	
	public final void removeListener(int eventId, EventListener listener) {
		assertMainThread();
		Set<EventListener> listeners = registry.listenersByEvent.get(eventId);
		if(listeners != null) {
			// Removing an unregistered listener or an unknown id does nothing.
			listeners.remove(listener);
		}
	}
	
	private void assertMainThread() {
		// Compares against the handler's looper thread, not the main thread as such.
		if(Thread.currentThread() != handler.getLooper().getThread()) {
			throw new IllegalStateException("Not called from same thread that created " + getClass().getSimpleName());
		}
	}
}
