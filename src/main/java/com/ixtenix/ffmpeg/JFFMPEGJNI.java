package com.ixtenix.ffmpeg;

public class JFFMPEGJNI {

	static {
		// A failed load is ignored here; each native method below then throws UnsatisfiedLinkError
		// when called.
		try {
			System.loadLibrary("ffmpeg001");
		} catch (UnsatisfiedLinkError err) {
		}
	}

	public static final native int main_ffmpeg(int argc, String[] argv);

	public static final native int getFrameNumber();

	public static final native void addImage(int size, byte[] data);

	public static final native void setIsRunning(int isRunning);

	public static final native void quit();

	public static final native int getCPUFamily();

	public static final native int getCPUFeatures();
}
