package com.ixtenix.util;

/**
 * Plain mutable edges. Nothing makes left <= right or top <= bottom.
 */
public final class Bounds {
	
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	public Bounds() {
		this.left = 0;
		this.top = 0;
		this.right = 0;
		this.bottom = 0;
	}
	
	public Bounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
