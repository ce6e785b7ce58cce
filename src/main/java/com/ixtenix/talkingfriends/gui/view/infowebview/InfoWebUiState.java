/*
 * Handles actions while the overlay shows its main page. Simple actions finish here: child mode
 * opens a parental-gate dialog, more settings and no-ads do their work and then close,
 * achievements are shown, and BACK or CLOSE close the overlay. The shop, website and how-to-play
 * actions instead inflate the web page from its stub, configure the WebView and its link rules,
 * and flip to that page. They then hand the same action and data on to the controller's action
 * handler.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.funnetworks.ui.dialog.O7ParentalGateDialogView;
import com.ixtenix.funnetworks.ui.dialog.ParentalGateDialog;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.util.AppUtils;

public final class InfoWebUiState extends UiState {

	InfoWebController controller;
	
	public InfoWebUiState(InfoWebController controller) {
		super();
		this.controller = controller;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public final void onAction(UiAction action, Object data, UiState prevState) {
		// Only the page-opening cases set these. loadExternal sends every link the page follows to
		// an external app, and useSoftwareLayer requests a software layer.
		boolean loadExternal;
		boolean useSoftwareLayer;

		switch((InfoWebActions) action) {
			case START:
				return;
			case BUTTON_CHILD_MODE:
			case BUTTON_CHILD_MODE_SWITCH:
				controller.mainProxy.createDialog(-23, createChildModeDialog());
				return;
			case BUTTON_URL_SHOP:
			case BUTTON_URL_WEBSITE:
				// Shop and website pages need the network, so this check comes before anything
				// else.
				if(!AppUtils.isNetworkAvailable(controller.mainProxy)) {
					// no connection: show the offline dialog instead
					controller.mainProxy.createDialog(-9, null);
					return;
				}

				@SuppressWarnings("unchecked")
				Pair<String, String> res = (Pair<String, String>)data;
				// A null URL from dispatchAction means the button has nothing to open.
				if(res.second == null) {
					return;
				}

				loadExternal = false;
				useSoftwareLayer = false;
				break;
			// The how-to-play page is a bundled asset, so it skips the network check.
			case BUTTON_HOW_TO_PLAY:
				loadExternal = true;
				useSoftwareLayer = true;
				break;
			case BUTTON_MORE_SETTINGS:
				// The CLOSE fired here comes back into this method and reaches controller.close().
				controller.mainProxy.showMoreSettings();
				controller.overlayVisible = false;
				controller.stateManager.fireAction(InfoWebActions.CLOSE);
				return;
			case BUTTON_ACHIEVEMENTS:
				MainProxy.showAchievements();
				return;
            case BUTTON_NO_ADS:
                // Cleared before the action runs and the overlay closes, as in the more-settings
                // case.
                controller.overlayVisible = false;
                controller.noAdsAction.run();
                // fall through and close the overlay
            case BACK:
            case CLOSE:
				controller.close();
				return;
			default:
				// Any action outside this switch goes to the base class.
				onUnknownAction(action, prevState);
				return;

		}
		
		InfoWebView infoWebView = controller.infoWebView;
		
		// Disabling the main buttons keeps a second page request from arriving during this
		// showing. A ViewStub inflates only once because it replaces itself in its parent, so the
		// stub reference is also cleared.
		infoWebView.mainView.disableButtons();
		
		infoWebView.webView = (InfoWebWebView) infoWebView.webViewStub.inflate();
		infoWebView.webViewStub = null;
		
		final InfoWebWebView webView = infoWebView.webView;
		
		// The web page's close button fires into the same state manager as the main page.
		webView.stateManager = infoWebView.stateManager;
		
		webView.closeButton.setOnTouchListener(new PressHighlighter() {
			
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if(v.isEnabled()) {
					webView.stateManager.fireAction(InfoWebActions.CLOSE);
				}
			}
			
		});
		
		// Make sure WebView is fully transparent
		webView.webView.setBackgroundColor(Color.TRANSPARENT);
		
		// setLayerType exists from Honeycomb on, and only the how-to-play page asks for a software
		// layer.
		if(useSoftwareLayer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.webView.setLayerType(
					View.LAYER_TYPE_SOFTWARE,
					null
			);
		}
		
		// A plain WebChromeClient is installed.
		webView.webView.setWebChromeClient(new WebChromeClient() {
			
		});

		// A final copy so the anonymous WebViewClient can read the choice.
		final boolean openExternally = loadExternal;

		webView.webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The null checks cover onHide clearing the progress bar reference while the page
				// may still report events.
				if(webView.loadingProgressBar != null) {
					webView.loadingProgressBar.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(webView.loadingProgressBar != null) {
					webView.loadingProgressBar.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if(webView.loadingProgressBar != null) {
					webView.loadingProgressBar.setVisibility(View.GONE);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Decides where a followed link opens. On shop and website pages, an http or https
				// link stays in this WebView unless it contains o7browser=true. Every other case
				// (other schemes, the flag, or any link on the how-to-play page) goes to an
				// ACTION_VIEW intent, and if starting it throws, the WebView loads the link
				// instead. Returning true keeps the WebView from loading the link a second time
				// itself.
				boolean browserModeRequested = url.contains("o7browser=true");

				if ((url.startsWith("http://") || url.startsWith("https://")) &&
						!openExternally &&
						!browserModeRequested) {
					view.loadUrl(url);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						webView.getContext().startActivity(intent);
					} catch(Exception e) {
						view.loadUrl(url);
					}
				}
				return true;
			}
			
		});
		// JavaScript and plugins are turned on for every page opened this way.
		webView.webView.getSettings().setJavaScriptEnabled(true);
		webView.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// The close button is enabled only after its listener is in place.
		webView.closeButton.setEnabled(true);
		
		// Flips from the main page to the web page.
		infoWebView.showNext();
		
		// From here on, actions go to controller.stateListener, which receives the same action
		// together with its title and URL pair.
		controller.stateManager.changeState(controller.stateListener, action, data);
	}

    /**
     * On accept, the stored childMode flag is flipped, committed and passed to the proxy. On
     * dismiss, whether accepted or not, the main page reloads the switch from preferences so it
     * shows the stored value.
     */
    private Dialog createChildModeDialog() {
        ParentalGateDialog dialog = new ParentalGateDialog(controller.mainProxy);

        dialog.view.setOnInputFinishedListener(new O7ParentalGateDialogView.OnInputFinishedListener() {
            @Override
            public void onInputFinished(Dialog dialog, boolean accept) {
                if (accept) {
                    SharedPreferences prefs = controller.mainProxy.getPrefs();
                    boolean childModeOn = prefs.getBoolean("childMode", false);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("childMode", !childModeOn);
                    edit.commit();
                    controller.mainProxy.onChildModeChanged(!childModeOn);
                }

                dialog.dismiss();
            }
        });

        dialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InfoWebController c = controller;
                if(c.infoWebView != null && c.infoWebView.getMainView() != null) {
                    c.infoWebView.getMainView().loadChildMode();
                }
            }
        });

        return dialog;
    }

}
