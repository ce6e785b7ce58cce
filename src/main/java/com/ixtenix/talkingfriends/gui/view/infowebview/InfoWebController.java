/*
 * Shows and tears down the info overlay. On show it puts the shared UiStateManager into the main
 * info state, inflates the layout into the proxy's ad container and wires the touches. It then
 * fills in shop and website URLs read from preferences, adjusts the optional buttons and hides the
 * game surface. Button presses travel as actions through that manager to InfoWebUiState and, once
 * a web page is open, to the action handler. On hide it detaches the state, removes the view,
 * drops view references, destroys any WebView and shows the game surface again.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.condition.Condition;
import com.ixtenix.funnetworks.ui.BaseDialogController;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

public final class InfoWebController extends BaseDialogController {

	MainProxy mainProxy;
	
	UiStateManager stateManager;
	/**
	 * Handles the main page's actions and becomes the current state on each show.
	 */
	private InfoWebUiState uiStateHandler;
	/**
	 * Receives actions once a web page has been opened, because InfoWebUiState switches the state
	 * manager to it.
	 */
	InfoWebActionHandler stateListener;

    /**
     * Null while hidden: onShow sets it and onHide clears it.
     */
    public InfoWebView infoWebView;
	private ViewGroup container;
	
	/**
	 * When set, onShow picks the achievements button background by whether this condition is met.
	 */
	private Condition gameServices;
	/**
	 * Read by refreshButtons to show or hide the achievements button.
	 */
	private boolean achievementsVisible;
	
	/**
	 * Last values read by loadUrls; a preference key that is missing leaves the old value in
	 * place.
	 */
	private String urlShop;
	private String urlWebsite;
	
	private boolean showChildModeSwitch = true;
	
	/**
	 * Set to true on every show; the more-settings and no-ads actions clear it before closing.
	 */
	public boolean overlayVisible = true;
    /**
     * When non-null, onShow shows the no-ads button unless ads are suppressed, and the no-ads
     * action runs it before closing.
     */
    Runnable noAdsAction;

	public InfoWebController(MainProxy mainProxy) {
        this.mainProxy = mainProxy;
        // The overlay view is added to and removed from this container.
        container = mainProxy.adContainer;

		stateManager = new UiStateManager();
		uiStateHandler = new InfoWebUiState(this);
		stateListener = new InfoWebActionHandler(this);
	}
	
	@Override
	protected final boolean checkCanShow() {
		return true;
	}

	@Override
	protected final void onShow() {
		overlayVisible = true;
		// The grid may have stored new shop and website URLs since the last showing.
		loadUrls();
		
		// Each showing starts in the main info state, and START itself does nothing there; the
		// state is set before inflation, so it is ready before any touch arrives.
		stateManager.changeState(uiStateHandler, InfoWebActions.START, null);
		infoWebView = (InfoWebView) View.inflate(mainProxy, AppResources.Layout.info_web, null);

        InfoWebView infoView = infoWebView;
        final UiStateManager stateManager = this.stateManager;
        String preferencesName = mainProxy.getPreferencesName();
        Resources r = mainProxy.getResources();
        // On extra-large layouts, bind switches the main page to wrap-content sizing.
        final boolean isXLargeScreen = r.getBoolean(AppResources.Bool.xlargeLayout);

        infoView.stateManager = stateManager;
        infoView.mainView.bind(stateManager, preferencesName, !isXLargeScreen);

        // A release on an enabled close button fires CLOSE, which the main state turns into
        // controller.close().
        infoView.closeButton.setOnTouchListener(new PressHighlighter() {
            @Override
            public void onRelease(View v, MotionEvent event) {
                super.onRelease(v, event);
                if(v.isEnabled()) {
                    infoView.stateManager.fireAction(InfoWebActions.CLOSE);
                }
            }
        });

        // Consumes every touch on the overlay so none falls through to views beneath it.
        infoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        container.addView(infoWebView);
        // The container also swallows touches while the overlay is up; onHide removes this
        // listener.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

		// loadUrls ran before inflation, when infoWebView was still null, so the URLs are pushed
		// into the new view here; a null URL leaves the button hidden, as bind left it.
		if(urlShop != null) {
			infoWebView.getMainView().setUrlShop(urlShop);
		}
		if(urlWebsite != null) {
			infoWebView.getMainView().setUrlWebsite(urlWebsite);
		}

        // The game surface stays hidden while the overlay shows; onHide makes it visible again.
        TalkingFriendsApplication.getSurfaceView().setVisibility(View.GONE);
		
		if(gameServices != null) {
			InfoWebMainView main = infoWebView.getMainView();
			
			if(gameServices.isMet()) {
				main.achievementsButton.setBackgroundResource(AppResources.Drawable.info_web_button_game_center_signed_in);
			} else {
				main.achievementsButton.setBackgroundResource(AppResources.Drawable.info_web_button_game_center_signed_out);
			}

		}

        // The no-ads button starts hidden from onFinishInflate, so it appears only when an action
        // is set and ads are not suppressed.
        if(noAdsAction != null) {
            infoWebView.getMainView().setNoAdsVisible(!mainProxy.isAdsSuppressed());
        }
		
		// Runs after the URLs are set because it may clear the website URL again.
		refreshButtons();
		
		if(infoWebView != null && infoWebView.getMainView() != null) {
			infoWebView.getMainView().setShowChildModeSwitch(showChildModeSwitch);
		}
	}

	@Override
	protected final void onHide() {
		// With no current state, later actions are no longer handled.
		stateManager.changeState(null, null, null);
		container.removeView(infoWebView);
		// The container lies over the game: it stops swallowing touches once the overlay is gone.
		container.setOnTouchListener(null);

        InfoWebView infoView = infoWebView;
        if(infoView.mainView != null) {
            InfoWebMainView main = infoView.mainView;

            // Buttons are disabled first, so any touch still in flight fires nothing, and then
            // their listeners and references are dropped.
            main.disableButtons();
            main.childModeButton = null;
            main.childModeSwitch = null;
            main.moreSettingsButton = null;
            main.urlShopButton.setOnTouchListener(null);
            main.urlShopButton = null;
            main.urlWebsiteButton.setOnTouchListener(null);
            main.urlWebsiteButton = null;
            main.howToPlayButton.setOnTouchListener(null);
            main.howToPlayButton = null;
            main.achievementsButton.setOnTouchListener(null);
            main.achievementsButton = null;

            infoView.mainView = null;
        }

        if(infoView.webView != null) {
            InfoWebWebView webView = infoView.webView;

            // The WebView stops loading and is destroyed before its reference is dropped, so no
            // page keeps loading after hide.
            webView.closeButton.setEnabled(false);
            webView.closeButton = null;
            webView.headerTitle = null;
            webView.loadingProgressBar = null;
            webView.webView.stopLoading();
            webView.webView.destroy();
            webView.webView = null;

            infoView.webView = null;
        }

        infoView.webViewStub = null;

        infoView.stateManager = null;

        infoWebView = null;

        TalkingFriendsApplication.getSurfaceView().setVisibility(View.VISIBLE);
	}
	
	@Override
	protected final boolean checkCanHide() {
        // Back goes through the state machine: in the main state BACK reaches controller.close(),
        // and once a page is open the action handler receives it.
        stateManager.fireAction(InfoWebActions.BACK);
        return true;
	}

    public final void close() {
        mainProxy.closeOverlay(-1);
    }

    /**
     * Reads both URLs from the "prefs" file. A key that is present overwrites the field, possibly
     * with null, and a missing key keeps the old value. If the view is up, the values are pushed
     * into it and refreshButtons runs again, since setUrlWebsite would otherwise show the website
     * button that refreshButtons may hide.
     */
    public final void loadUrls() {
        SharedPreferences prefs = mainProxy.getSharedPreferences("prefs",
                Context.MODE_PRIVATE);

        if (prefs.contains("infoShopUrl")) {
            urlShop = prefs.getString("infoShopUrl", null);
        }

        if (prefs.contains("infoWebsiteUrl")) {
            urlWebsite = prefs.getString("infoWebsiteUrl", null);
        }

        if (infoWebView != null && infoWebView.getMainView() != null) {
            infoWebView.getMainView().setUrlShop(urlShop);
            infoWebView.getMainView().setUrlWebsite(urlWebsite);
            refreshButtons();
        }
    }
	
	/**
	 * Shows the achievements button when achievementsVisible is set, and in that case a non-null
	 * shop URL also clears the website URL, which hides the website button. Does nothing while the
	 * view is absent.
	 */
	private void refreshButtons() {
		if(infoWebView != null && infoWebView.getMainView() != null) {
			if(achievementsVisible) {
				infoWebView.getMainView().setAchievementsVisible(true);
				if(urlShop != null) {
					infoWebView.getMainView().setUrlWebsite(null);
				}
			} else {
				infoWebView.getMainView().setAchievementsVisible(false);
			}
		}
	}
}
