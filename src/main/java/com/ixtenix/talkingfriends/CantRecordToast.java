/*
 * Shows a short toast with the cantRecord string in the proxy's application context;
 * MainProxy.showRecordingError posts it through runOnUiThread.
 */
package com.ixtenix.talkingfriends;

import android.widget.Toast;

public final class CantRecordToast implements Runnable {

	final MainProxy proxy;

	public CantRecordToast(MainProxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public final void run() {
		Toast.makeText(proxy.getApplicationContext(), proxy
				.getResources().getString(AppResources.String.cantRecord), Toast.LENGTH_SHORT).show();
	}
}
