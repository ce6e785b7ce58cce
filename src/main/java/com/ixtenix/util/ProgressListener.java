package com.ixtenix.util;

/**
 * Receives upload progress in scaled units from ProgressFileEntity, not in bytes.
 */
public interface ProgressListener{

	/**
	 * Called once writing starts, with the value that onProgress reaches at the end
	 */
	void onStart(float max);

	/**
	 * The progress is from 0 to max (onStart) but DO NOT depend on this!!!
	 */
	void onProgress(float value);

}
