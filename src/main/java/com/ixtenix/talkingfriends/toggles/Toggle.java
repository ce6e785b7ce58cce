/*
 * Base for switches that start disabled. Enable and disable call ThreadUtil.checkThread before
 * changing state, and toString returns the subclass's simple name.
 */
package com.ixtenix.talkingfriends.toggles;

import com.ixtenix.funnetworks.util.ThreadUtil;

public abstract class Toggle {
	/**
	 * Toggles are in disabled state by default.
	 */
	public boolean enabled = false;
	
	public void enable() {
		ThreadUtil.checkThread();
		enabled = true;
	}
	
	public void disable() {
		ThreadUtil.checkThread();
		enabled = false;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
