// Stands for the SoundTouch library's settings enum (SETTING_USE_AA_FILTER .. SETTING_OVERLAP_MS) as the
// project's wrapper names it. Pure-Java replacement of the native library, see SoundTouch.java.
package com.ixtenix.soundtouch;

public enum e {
	g(0), h(1), i(2), j(3), k(4), l(5);

	final int id;

	e(int id) {
		this.id = id;
	}
}
