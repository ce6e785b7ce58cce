// Stands for the SoundTouch wrapper's native short array (the buffer passed to putSamples/receiveSamples).
// Pure-Java replacement: a plain short[] holder; b() gives the buffer handle, a() frees it.
package com.ixtenix.soundtouch;

public class i {
	short[] data;

	public i(int size) {
		data = new short[size];
	}

	public void a(int index, short value) {
		data[index] = value;
	}

	public short a(int index) {
		return data[index];
	}

	public i b() {
		return this;
	}

	public void a() {
		data = null;
	}
}
