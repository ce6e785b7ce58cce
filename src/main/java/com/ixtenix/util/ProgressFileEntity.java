/*
 * Uploads a file as an HTTP entity while reporting progress to a `ProgressListener` and allowing
 * cancellation. `writeTo` wraps the target stream in `ProgressOutputStream`.
 * `FilterOutputStream`'s array writes pass each byte through `write(int)`, where bytes are
 * counted, cancellation is checked and progress is reported.
 */
package com.ixtenix.util;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public final class ProgressFileEntity extends FileEntity {
	
	protected ProgressListener listener;
	/**
	 * The field is volatile so a flag set on another thread is seen by the writer. The next byte
	 * written then throws `UploadCancelledException`.
	 */
	public volatile boolean cancelled;

    public static class UploadCancelledException extends IOException {
        private static final long serialVersionUID = 1L;
    }

	public ProgressFileEntity(final File file, final String contentType, final ProgressListener listener) {
		super(file, contentType);
		this.listener = listener;		
	}

    private final class ProgressOutputStream extends FilterOutputStream {
    	
    	private long contentLength;
    	private long bytesWritten;
    	private float lastReportedFraction;
    	private float scale = 1;

        public ProgressOutputStream(final OutputStream out) {
            super(out);            
            contentLength = getContentLength();
            // Progress is reported in KiB, capped at 10000 units. A 5 MiB file gives a scale of
            // 1/1024 and `onStart(5120)`, while a 20 MiB file gives `onStart(10000)`.
            scale = (float) (Math.min(contentLength/1024.0, 10000.0) / contentLength);
            if (listener != null) {
                listener.onStart(contentLength*scale);
            }
        }
        
        @Override
        public final void write(int oneByte) throws IOException {
            if(cancelled) {
                throw new UploadCancelledException();
    		}
            super.write(oneByte);
            bytesWritten++;
            // This fires roughly every 1% and always on the last byte.
            if (((float)bytesWritten / contentLength) - .01 > lastReportedFraction || bytesWritten == contentLength) {
                lastReportedFraction = (float)bytesWritten / contentLength;
    	        if (listener != null) {
    	            listener.onProgress(bytesWritten*scale);
    	        }
            }
        }
    }

    @Override
    public final void writeTo(final OutputStream out) throws IOException {
        super.writeTo(new ProgressOutputStream(out));
    }
}
