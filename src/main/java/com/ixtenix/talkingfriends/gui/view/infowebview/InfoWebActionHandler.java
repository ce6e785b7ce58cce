/*
 * Handles actions on the info web screen. BACK and CLOSE close it through the controller. The
 * how-to-play, website and shop buttons get a (title, URL) pair as data. The URL either goes to an
 * external activity or loads in the in-app web view, with the title as its header. How-to-play
 * first hides the web view's loading bar and then falls through into the same URL handling.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;

import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

public final class InfoWebActionHandler extends UiState {
	private InfoWebController presenter;

	public InfoWebActionHandler(InfoWebController presenter) {
		this.presenter = presenter;
	}

	@Override
	public final void onAction(UiAction action, Object data, UiState currentState) {
		Pair<String, String> targetAndUrl;
		switch ((InfoWebActions) action) {
		case BACK:
		case CLOSE:
			presenter.close();
			return;

		case BUTTON_HOW_TO_PLAY: {
			InfoWebView infoWebView = presenter.infoWebView;
			if (infoWebView.webView != null) {
				InfoWebWebView webWebView = infoWebView.webView;
				if (webWebView.loadingProgressBar != null) {
					webWebView.loadingProgressBar.setVisibility(View.GONE);
				}
			}
		}
			// no "return": just continue

		case BUTTON_URL_WEBSITE:
		case BUTTON_URL_SHOP:
			targetAndUrl = (Pair<String, String>) data;
			// If the URL opened outside the app, the screen closes itself by firing CLOSE through
			// the state manager. Otherwise the URL loads in place.
			if (openInExternalBrowser(targetAndUrl.second)) {
				presenter.stateManager.fireAction(InfoWebActions.CLOSE);				
			} else {
				presenter.infoWebView.webView.setHeaderTitle(targetAndUrl.first);
				presenter.infoWebView.webView.webView.loadUrl(targetAndUrl.second);
			}
			return;
		}
		// This is reached only for actions that match no case above, because every matched case
		// returns.
		onUnknownAction(action, currentState);
	}
	
	private boolean openInExternalBrowser(String url) {
		// Only URLs that contain this marker are sent to an outside activity. Any other URL, or
		// any exception thrown by startActivity, returns false so that the caller loads the page
		// in place.
		if (url.contains("o7browser=true")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				presenter.mainProxy.startActivity(intent);
				return true;
			} catch (Exception e) {}
		}
		return false;
	}

}
