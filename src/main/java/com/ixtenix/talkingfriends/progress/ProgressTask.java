/*
 * Every callback has an empty body, so a listener overrides only the ones it needs; sizes and
 * percentages arrive as doubles.
 */
package com.ixtenix.talkingfriends.progress;

/**
 * Listener of a long task (an upload): setProgress gives the total size, onProgress the percentage
 * done, onStart tells that the task has finished well, onStop that it was stopped and onReset that it
 * failed. Subclasses override what they show; the base does nothing.
 */
public class ProgressTask {

	public void setProgress(double max) {
	}

	public void onProgress(double percentage) {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onReset() {
	}
}
