/*
 * Asks the media scanner to index one file. `startScan` connects; `onMediaScannerConnected` scans
 * the file's absolute path with no MIME type; `onScanCompleted` stores the resulting Uri and
 * disconnects.
 */
package com.ixtenix.util;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaFileScanner
implements MediaScannerConnection.MediaScannerConnectionClient {
	
	protected MediaScannerConnection connection;
	protected File file;
	
	protected Uri scannedUri;
	
	public MediaFileScanner(Activity activity, File file) {
		this.file = file;
		connection = new MediaScannerConnection(activity, this);
	}

	public void onMediaScannerConnected() {
		connection.scanFile(file.getAbsolutePath(), null);			
	}

	
	public void onScanCompleted(String path, Uri uri) {
		scannedUri = uri;
		connection.disconnect();
	}

	
	public final void startScan() {
		connection.connect();
	}
	
	
	/**
	 * A new file takes effect only if it is set before the connection callback reads `file`.
	 */
	public final void setFile(File file) {
		this.file = file;
	}
}
