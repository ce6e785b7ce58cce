/*
 * Makes a WebView load pages at once under Robolectric: loadUrl records the address in page and
 * calls the client's onPageStarted and then onPageFinished before it returns, so a test can check
 * an overlay's page straight away.
 */
package com.ixtenix.funnetworks;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** The device's web view for the overlays: a page that is loaded has finished loading when loadUrl returns, and its client is told. */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

	@RealObject
	WebView view;
	/** The page last loaded (scripts run in it aside). */
	public String page;

	@Implementation
	@Override
	protected void loadUrl(final String url) {
		super.loadUrl(url);
		// A javascript: URL runs inside the page already loaded, so it leaves page unchanged and
		// fires no page callbacks.
		if (!url.startsWith("javascript:")) {
			page = url;
			WebViewClient client = getWebViewClient();
			if (client != null) {
				client.onPageStarted(view, url, null);
				client.onPageFinished(view, url);
			}
		}
	}
}
