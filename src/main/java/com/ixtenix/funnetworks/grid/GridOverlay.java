/*
 * Shows the grid web page inside a container view, taken from the dialog when one exists and
 * otherwise from the activity. A link tapped on the page closes the grid and is then either opened
 * externally or, when a subclass asks for inline loading, stored in pendingUrl and followed by
 * onOpen. onShow builds the WebView only into an empty container, and onHide empties it again, so
 * each show starts fresh. forcedPortrait links the two: onShow locks portrait for some landscape
 * screens and onHide restores landscape.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.ui.BaseDialogController;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.funnetworks.util.UriOpener;

/**
 *   - GridDialogController.
 *   - Has state.
 */
public abstract class GridOverlay extends BaseDialogController {

	public Activity activity;
	private int containerId;
        
	/**
	 * Set by the web client just before onOpen when shouldLoadInline is true; reloadUrl opens it
	 * again.
	 */
	public String pendingUrl;
	private boolean forcedPortrait = false;
	/**
	 * While null, checkCanShow refuses to show. onShow appends "&..." parameters, so a URL that
	 * already has a query string is expected.
	 */
	public String gridUrl = null;
		
	public GridOverlay(Activity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
	}
	
	public void onOpen() {
	}

	public boolean shouldLoadInline() {
		return false;
	}
	
	public final void reloadUrl() {
		openUrl(pendingUrl);
	}

	public final boolean openUrl(String url) {
		// The URI is opened externally, and the method returns true in every case.
		UriOpener.openUri(activity, Uri.parse(url));
		return true;
	}

	@Override
	protected final boolean checkCanShow() {
		return gridUrl != null;
	}

	@Override
	protected final boolean checkCanHide() {
		// onClose runs on every hide request, and hiding is then always allowed.
		onClose();
		return true;
	}

	@Override
	public void onShow() {
	    if (gridUrl != null) {
	        ViewGroup container = dialog == null ? (ViewGroup) activity.findViewById(containerId) : (ViewGroup) dialog.findViewById(containerId);

	        if (container.getChildCount() <= 0) {
	            // Consumes every touch so that taps never reach the views behind the overlay.
	            container.setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View v, MotionEvent event) {
	                    return true;
	                }
	            });

	            // Portrait is forced only in landscape when the scaleFactor resource is exactly
	            // "1.0".
	            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && activity.getString(AppResources.String.scaleFactor).equals("1.0")) {
	                forcedPortrait = true;
	                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            }

	            if (dialog == null) {
	                activity.getLayoutInflater().inflate(AppResources.Layout.grid_html, container);
	            }
	            else {
	                dialog.getLayoutInflater().inflate(AppResources.Layout.grid_html, container);
	            }

	            WebView webView = (WebView) container.findViewById(AppResources.Id.gridWebView);
	            webView.setWebViewClient(new GridWebViewClient());

	            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	            }
	            webView.getSettings().setJavaScriptEnabled(true);
	            // In unforced landscape, a gridUrl of "…?a=1" becomes
	            // "…?a=1&landscape=true&requestTs=<ms>"; the timestamp makes each load URL
	            // distinct.
	            webView.loadUrl(gridUrl + ((activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !forcedPortrait) ? "&landscape=true" : "") + "&requestTs=" + System.currentTimeMillis());

	            // set close button event
	            container.findViewById(AppResources.Id.closeGridHtml).setOnTouchListener(new PressHighlighter() {
	                @Override
	                public final void onRelease(View v, MotionEvent event) {
	                    super.onRelease(v, event);
	                    onClose();
	                    logEvent("GridClose");
	                }
	            });

	            container.setVisibility(View.VISIBLE);
	        }
	    }
	}

	public abstract void onClose();

	@Override
	public void onHide() {
	    // reset grid to previous orientation if necessary
	    if (forcedPortrait) {
	        forcedPortrait = false;
	        // Sensor landscape is used on API 9 and above, plain landscape before that; forcing
	        // only happens in landscape, so landscape is what gets restored.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	        }
	        else {
	            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
	    }

	    ViewGroup container = dialog == null ? (ViewGroup) activity.findViewById(containerId) : (ViewGroup) dialog.findViewById(containerId);
	    container.setVisibility(View.GONE);
	    // Emptying the container lets the next onShow pass its child-count check and build a new
	    // WebView.
	    if (container.getChildCount() > 0) {
	        container.removeAllViews();
	    }

	    logEvent("GridClose");
	    GridLoader.markGridShown(activity, true);
	}

	/**
	 * Intercepts every link the page opens, and calls the page's Init() function once after the
	 * first load.
	 */
	private final class GridWebViewClient extends WebViewClient {

	    private boolean pageInitialized = false;

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        if (url.startsWith("o7urlhttp://")) {
	            url = url.replace("o7urlhttp://", "http://");
	        }

	        if (shouldLoadInline()) {
	            onClose();
	            pendingUrl = url;
	            onOpen();
	        }
	        else {
	            onClose();
	            openUrl(url);
	        }
	        // Returning true stops the WebView from loading the URL itself.
	        return true;
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	        // Only the first finished page runs Init(); any exception from that call is ignored.
	        if (!pageInitialized) {
	            pageInitialized = true;
	            try {
	                view.loadUrl("javascript:Init();");
	            } catch (Exception ex) {
	            }
	        }
	    }
	}
}
