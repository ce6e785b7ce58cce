/*
 * Base class with empty callbacks for conversion events, so a subclass overrides only the ones it
 * needs.
 */
package com.ixtenix.share.avi;

public class ConversionListener {
    public void onStart() {
    }

    public void onProgress(final double progress) {
    }

    public void onError(final Throwable th) {
    }

    public void onCancel() {
    }

    public void onFinished(final AviData data) {
    }
}
