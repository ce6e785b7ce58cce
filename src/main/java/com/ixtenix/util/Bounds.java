/*
 * Mutable holder of an area's top-left corner and size. Callers set its public fields directly,
 * and the no-argument constructor gives an empty area at the origin.
 */
package com.ixtenix.util;

/**
 * A plain mutable area: its top-left corner and its size (the form TouchZone.setGeom takes).
 */
public final class Bounds {
	
	public int left;
	public int top;
	public int width;
	public int height;
	
	public Bounds() {
		this.left = 0;
		this.top = 0;
		this.width = 0;
		this.height = 0;
	}
	
	public Bounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
}
