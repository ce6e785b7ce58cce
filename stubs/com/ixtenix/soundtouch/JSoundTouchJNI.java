// Stands for the SoundTouch library's JNI entry points (no native library is loaded). Pure-Java
// replacement: each function works on the SoundTouch object passed in, see SoundTouch.java.
package com.ixtenix.soundtouch;

public class JSoundTouchJNI {
	public static void SoundTouch_setRateChange(long ptr, SoundTouch st, float percent) {
		st.setRate(1.0 + percent * 0.01);
	}

	public static void SoundTouch_setTempoChange(long ptr, SoundTouch st, float percent) {
		st.setTempo(1.0 + percent * 0.01);
	}

	public static void SoundTouch_setSampleRate(long ptr, SoundTouch st, int sampleRate) {
		st.setSampleRate(sampleRate);
	}

	public static void SoundTouch_clear(long ptr, SoundTouch st) {
		st.clear();
	}

	public static void SoundTouch_flush(long ptr, SoundTouch st) {
		st.flush();
	}

	public static void FloatArray_setitem(long ptr, FloatArray array, int index, float value) {
		array.data[index] = value;
	}

	public static float FloatArray_getitem(long ptr, FloatArray array, int index) {
		return array.data[index];
	}
}
