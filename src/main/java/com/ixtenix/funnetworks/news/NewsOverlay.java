/*
 * Hosts a preloaded WebView in a container of the activity or dialog, moving it into that
 * container on show and detaching it on hide. NewsWebViewClient sets loaded only after a
 * main-frame load without error, and checkCanShow requires loaded, so showing waits for a good
 * page. Every link tap closes the overlay, and links other than the close URL then open outside
 * it. The static current reference lets the activity's lifecycle pause and resume the page of the
 * overlay created last.
 */
package com.ixtenix.funnetworks.news;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.funnetworks.ui.BaseDialogController;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.funnetworks.util.UriOpener;
import com.ixtenix.talkingfriends.AppResources;

/**
 * Full-screen news overlay (id -2). SoftNewsManager loads the news page into webView in the
 * background; once the page has loaded (loaded), the overlay may be shown: the layout
 * news_html_fullscreen is inflated into the container, the page goes into its
 * newsWebViewPlaceholder, and the news counts as shown (prefs "shown"). Links leave through
 * UriOpener (o7urlhttp:// as http://), the page's close URL (prefs "closeUrl") and the close
 * button close it. Closing calls onClose(), which by default hides the overlay; the host overrides
 * it to close the overlay through its own overlay handling.
 */
public class NewsOverlay extends BaseDialogController {

    /**
     * The overlay created last; the static pause and resume act on its page.
     */
    private static NewsOverlay current;

    public final Context context;
    private final Activity activity;
    private final int containerId;

    /**
     * Null settings count as news enabled.
     */
    public NewsSettings settings;
    /**
     * Set when the news page finished loading without an error; cleared before each load.
     */
    public volatile boolean loaded = false;
    /**
     * The package the news promotes (prefs "appId").
     */
    public String appId;
    public NewsListener listener;
    public boolean destroyed = false;
    public NewsWebView webView;
    public long requestTimestamp;

    /**
     * Each new overlay becomes current, replacing the one that pause and resume acted on.
     */
    public NewsOverlay(Activity activity, int containerId) {
        this.context = activity;
        this.activity = activity;
        this.containerId = containerId;
        current = this;
    }

    @Override
    protected boolean checkCanShow() {
        return loaded && webView != null && !destroyed && (settings == null || !settings.disabled);
    }

    @Override
    protected boolean checkCanHide() {
        return true;
    }

    @Override
    protected void onShow() {
        // The container is looked up in the dialog when one is set, otherwise in the activity.
        ViewGroup container = (ViewGroup) (dialog == null ? activity.findViewById(containerId) : dialog.findViewById(containerId));
        if (container == null || webView == null) {
            return;
        }
        // An empty container means the layout is not inflated yet; showing again while it is
        // filled only makes it visible.
        if (container.getChildCount() <= 0) {
            // Touches stay in the overlay.
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming every touch keeps it from reaching the views below.
                    return true;
                }
            });
            activity.getLayoutInflater().inflate(AppResources.Layout.news_html_fullscreen, container);
            ViewGroup placeholder = (ViewGroup) container.findViewById(AppResources.Id.newsWebViewPlaceholder);
            // A view can have only one parent, so the WebView is detached from wherever it was
            // before it is added.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            placeholder.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.findViewById(AppResources.Id.closeNewsHtml).setOnTouchListener(new PressHighlighter() {
                @Override
                public final void onRelease(View v, MotionEvent event) {
                    super.onRelease(v, event);
                    onClose();
                }
            });
        }
        container.setVisibility(View.VISIBLE);
        // Each news is shown once: GridLoader clears the flag when a new news arrives.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("shown", true).commit();
    }

    @Override
    protected void onHide() {
        ViewGroup container = (ViewGroup) (dialog == null ? activity.findViewById(containerId) : dialog.findViewById(containerId));
        // The WebView is detached before removeAllViews so it survives for a later show; loaded is
        // then cleared, so showing again needs a fresh load.
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        if (container != null) {
            container.setVisibility(View.GONE);
            container.removeAllViews();
        }
        loaded = false;
    }

    /**
     * The user closed the news (close button or the page's close URL).
     */
    public void onClose() {
        hide();
    }

    /**
     * Frees the page; nothing is loaded into this overlay afterwards.
     */
    public void destroy() {
        destroyed = true;
        loaded = false;
        // webView is nulled after destroy, so pause, resume and show skip it from then on.
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        if (current == this) {
            current = null;
        }
    }

    /**
     * Pauses the news page (the activity pauses).
     */
    public static void pause() {
        // current is read once into a local before it is checked and used.
        NewsOverlay overlay = current;
        if (overlay != null && overlay.webView != null) {
            overlay.webView.onPause();
            // pauseTimers acts on all WebViews of the process, not only this one.
            overlay.webView.pauseTimers();
        }
    }

    public static void resume() {
        NewsOverlay overlay = current;
        if (overlay != null && overlay.webView != null) {
            overlay.webView.onResume();
            overlay.webView.resumeTimers();
        }
    }

    public final class NewsWebView extends WebView {

        public NewsWebView(Context context) {
            super(context);
        }
    }

    public final class NewsWebViewClient extends WebViewClient {

        /**
         * Tracks a main-frame error for the load begun by onPageStarted, and is reset at each page
         * start.
         */
        private boolean failed = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            failed = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors of subresources such as images are ignored; only a failed main page keeps
            // loaded false.
            if (request == null || request.isForMainFrame()) {
                failed = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // An overlay destroyed during the load never becomes loaded.
            if (!failed && !destroyed) {
                loaded = true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String closeUrl = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("closeUrl", null);
            // This is a prefix match: any URL starting with the stored close URL closes the
            // overlay without opening anything.
            if (closeUrl != null && closeUrl.length() > 0 && url.startsWith(closeUrl)) {
                onClose();
                return true;
            }
            if (url.startsWith("o7urlhttp://")) {
                url = url.replace("o7urlhttp://", "http://");
            }
            // The overlay closes first and the link then opens outside; returning true keeps the
            // WebView from loading it itself.
            onClose();
            UriOpener.openUri(activity, Uri.parse(url));
            return true;
        }
    }
}
