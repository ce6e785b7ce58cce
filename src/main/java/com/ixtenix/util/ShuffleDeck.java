package com.ixtenix.util;

import com.ixtenix.engine.Engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out every added element once in random order, then recycles the used ones. Returns null
 * only when nothing was ever added.
 */
public final class ShuffleDeck<T> {
	
	private List<T> pending = new ArrayList<T>();
	private List<T> used = new ArrayList<T>();

	public ShuffleDeck() {
	}
	
	public final synchronized ShuffleDeck<T> add(T t) {
		pending.add(t);
		return this;
	}
	
	public final synchronized T next() {
		boolean shuffled = false;
		if (pending.size() == 0) {
			if (used.size() == 0) {
				return null;
			}
			// used holds elements in the order they were returned, so its last element is the most
			// recent pick.
			pending = used;
			used = new ArrayList<T>();
			shuffled = true;
		}
		// right after reshuffling, if at least two elements are left, rule out
		// the last element (the one returned most recently) to prevent
		// duplicates in a row
		int limit = pending.size() - ((shuffled && pending.size() > 1) ? 2 : 1);		
		int index = Engine.getInstance().randomBetween(0, limit);
		T removed = pending.remove(index);
		used.add(removed);
		return removed;
	}
	
	public final synchronized int size() {
		return pending.size() + used.size();
	}
}
