package com.ixtenix.talkingfriends.events;

/**
 * Callback that listens for event.
 * 
 * All methods must be called from EventDispatcher eventloop or will throw exception. 
 * 
 * @see EventDispatcher
 */
public interface EventListener {
	/**
	 * Called every time when event occur.
	 * 
	 * @param eventId - event id to distinguish event from others.
	 * @param data - optional data (extra value) from sender.
	 * 
	 * @see EventDispatcher#fireWithData(int, Object)
	 */
	public void onEvent(int eventId, Object data);
}
