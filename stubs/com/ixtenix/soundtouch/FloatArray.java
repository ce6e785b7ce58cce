// Stands for the SoundTouch wrapper's native float array. Pure-Java replacement over a float[].
package com.ixtenix.soundtouch;

public class FloatArray {
	public long a;
	float[] data;

	public FloatArray(int size) {
		data = new float[size];
		a = System.identityHashCode(this);
	}

	public FloatArray b() {
		return this;
	}

	public void a() {
		data = null;
	}
}
