package com.ixtenix.engine;

/**
 * Stand-in for the native frame decoder (library engine001), which is not part of this build.
 * Frames come from the asset path (assets/animations/&lt;name&gt;/, FrameSource(path)) and
 * Engine.pixelBuffer stays null, so no frame is decoded here.
 */
public final class JEngineJNI {

	private JEngineJNI() {
	}

	/** Decodes frame index of name into the pixel buffer; nonzero means failure, always here. */
	public static int decodeFrame(String name, int index) {
		return -1;
	}
}
