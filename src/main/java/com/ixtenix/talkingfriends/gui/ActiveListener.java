package com.ixtenix.talkingfriends.gui;

/**
 * A simple interface that provides get/set methods for activity.
 */
public interface ActiveListener {

	/**
	 * Returns <tt>true</tt> if the listener is active.
	 */
	boolean isActive();

	/**
	 * Sets the <tt>active</tt> status.
	 * 
	 * @param active <tt>true</tt> if listener is active, otherwise <tt>false</tt>
	 */
	void setActive(boolean active);
}
