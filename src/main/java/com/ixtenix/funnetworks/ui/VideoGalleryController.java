/*
 * Drives an HTML video gallery in a WebView placed inside a container supplied by the caller. The
 * constructor builds a file URL to a local index page, with device details as query parameters.
 * onShow inflates the gallery into an empty container, loads that URL and listens for event -7.
 * onHide tears all of this down and logs how many play pages were opened. Both the close button
 * and event -7 lead to the subclass's close method.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.funnetworks.util.UriOpener;
import com.ixtenix.talkingfriends.events.EventDispatcher;
import com.ixtenix.talkingfriends.events.EventListener;

import java.io.File;
import java.net.URLEncoder;
import java.util.Locale;

public abstract class VideoGalleryController extends BaseDialogController 
					implements EventListener {
	
	public static final String TAG = VideoGalleryController.class.getName();
	
	public final Activity activity;
	private final EventDispatcher callback;
	private final String url;
	
	private ViewGroup container;
	
	public WebView webView;

	/**
	 * True once the gallery page finished loading in the WebView (until the gallery is hidden).
	 */
	public boolean loaded = false;
	
	private boolean landscape;
	
	private int playCount = 0;

	public VideoGalleryController(Activity activity, ViewGroup container, 
			final EventDispatcher callback) {
		this.activity = activity;
		this.container = container;
		this.callback = callback;
		// The orientation at construction time; onHide locks the activity back to it.
		landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		File cacheRoot = ThreadUtil.getStorageDir(activity);
		// The model and OS release are URL-encoded because they can contain spaces or symbols; the
		// language code and the SDK string are appended unchanged.
		url = "file://"
				+ new File(new File(cacheRoot, "vghtml/extract"), "index.html").getAbsolutePath() 
				+ "?lc=" + Locale.getDefault().getLanguage() 
				+ "&model=" + URLEncoder.encode(Build.MODEL) 
				+ "&sdk=" + Build.VERSION.SDK 
				+ "&os=" + URLEncoder.encode(Build.VERSION.RELEASE);
	}

	@Override
	protected final void onShow() {
		// A non-empty container means the gallery is already inflated, so a second call does
		// nothing.
		if (container.getChildCount() <= 0) {	
			
			playCount = 0;
			
			// While shown, event -7 closes the gallery
			callback.addListener(-7, this);
			
			// The layout is inflated through the dialog when one is attached, and through the
			// activity otherwise.
			if (dialog == null) {
				activity.getLayoutInflater().inflate(AppResources.Layout.new_video_gallery, container);
		
			} else {
				dialog.getLayoutInflater().inflate(AppResources.Layout.new_video_gallery, container);	
			}
			
			webView = (WebView) container.findViewById(AppResources.Id.videoGalleryWebView);
			webView.setWebChromeClient(new GalleryChromeClient());
			webView.setWebViewClient(new GalleryWebViewClient());
			
			webView.getSettings().setJavaScriptEnabled(true);
			
			// On API 17 and up, the page may start media playback without a tap.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			}
			
			// On API 16 and up: the page is loaded from a file URL, and these settings let its
			// scripts read other local files and reach other origins.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webView.getSettings().setAllowFileAccessFromFileURLs(true);
				webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			}
			
			webView.loadUrl(url);

			container.findViewById(AppResources.Id.closeVideoGalleryHtml).setOnTouchListener(
					new PressHighlighter() {
						@Override
						public final void onRelease(View v, MotionEvent event) {
							super.onRelease(v, event);
							// checkCanHide either closes the gallery or goes back to the index
							// page; its boolean result is ignored here.
							checkCanHide();
						}
					});
				
			container.setVisibility(View.VISIBLE);
			
			// Orientation is unlocked while the gallery is shown and locked again in onHide.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			FlurryHelper.logTimedEvent("VideoGallery");
		}
	}
	
	@Override
	protected final void onHide() {
		container.setVisibility(View.GONE);
		loaded = false;
		
		callback.removeListener(-7, this);	
		
		if (webView != null) {
			// Loading an empty document unloads the gallery page from the WebView.
			webView.loadData("", "text/html", "utf-8");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (container.getChildCount() > 0) {
			container.removeAllViews();
		}	

		// Each bucket's upper bound is exclusive: 3 plays falls in "1-5", while 5 plays falls in
		// "5-15".
		FlurryHelper.logEvent("VideoGallery", "views", 
				playCount <= 0 ? "0" : 
				playCount < 5 ? "1-5" : 
				playCount < 15 ? "5-15" : 
				playCount < 50 ? "15-50" : ">50");

		FlurryHelper.endTimedEvent("VideoGallery");
	}

	@Override
	protected final boolean checkCanShow() {
		return ThreadUtil.isAvailable(activity);
	}

	@Override
	protected final boolean checkCanHide() {
		
		// With no page, or a URL that still contains index.html, the user is on the start page and
		// the gallery closes. Any other page is sent back to the start URL instead. The method
		// always returns true.
		if (webView == null || webView.getUrl() == null 
				|| webView.getUrl().contains("index.html")) { // hide 
			close();
		} else { // redirect to initial page
			webView.loadUrl(url);
		}
	
		return true;
	}
	
	protected abstract void close();

	@Override
	public final void onEvent(int id, Object data) {
		switch (id) {		
		case -7:
			close();
			break;
		default:
			break;
		}
	}
	
	private final class GalleryChromeClient extends WebChromeClient {

		@Override
		public View getVideoLoadingProgressView() {
			// A blank full-size frame shown while a video is loading.
			FrameLayout frameLayout = new FrameLayout(activity);
			frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return frameLayout;
		}
	}
	
	private final class GalleryWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// URLs with this prefix are rewritten to http and handed to UriOpener, and every other
			// URL is loaded here. Returning true stops the WebView from loading the URL a second
			// time.
			if (url.startsWith("o7urlhttp://")) {
				url = url.replace("o7urlhttp://", "http://");
				UriOpener.openUri(activity, Uri.parse(url));
			} else {
				view.loadUrl(url);

				if (url.contains("play.html")) {
					// Each navigation to a play.html URL counts as one play in the statistics
					// logged by onHide.
					playCount++;
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loaded = true;
		}
	}
}
