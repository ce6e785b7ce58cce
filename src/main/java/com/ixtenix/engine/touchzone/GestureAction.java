/*
 * A swipe action stamped with its creation time; two actions are equal when their tags match.
 */
package com.ixtenix.engine.touchzone;

public abstract class GestureAction {
	long timestamp;
	String tag;
	
	public GestureAction(String tag) {
		timestamp = System.currentTimeMillis();
		this.tag = tag;
	}
	
	@Override
	public boolean equals(Object o) {
		return ((GestureAction) o).tag.equals(tag);
	}
	
	public abstract void execute();
}
