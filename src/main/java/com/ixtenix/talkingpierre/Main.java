/*
 * Sets up and drives the character scene on the shared MainProxy base. onCreate wires the managers
 * the base expects and the news, store grid and ad overlays with their callbacks, then builds the
 * SceneHolder and MainState. The scene starts only once onResume has set running and setScreenSize
 * has given a size, whichever comes last. The first start launches the state machine and the
 * engine threads, and later starts set state -2. onPause pauses the manager and stops the engine;
 * onDestroy clears the shared engine only while this instance is still the registered main proxy.
 */
package com.ixtenix.talkingpierre;

import java.util.Collections;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixtenix.animation.AnimationManager;
import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.funnetworks.grid.GridLoader;
import com.ixtenix.funnetworks.grid.GridOverlay;
import com.ixtenix.funnetworks.news.NewsOverlay;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.push.PushSubscriptionManager;
import com.ixtenix.funnetworks.ui.DialogControl;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.DialogController;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOnManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.gui.O7TopLevel;
import com.ixtenix.talkingfriends.gui.SplashView;
import com.ixtenix.talkingfriends.iap.ExchangeRates;
import com.ixtenix.talkingpierre.activity.LocalReminder;
import com.ixtenix.talkingpierre.activity.Preferences;
import com.ixtenix.talkingpierre.controls.SceneHolder;
import com.ixtenix.talkingpierre.state.MainState;

/**
 * The launcher activity: builds the scene on top of MainProxy and runs it while resumed.
 */
public class Main extends MainProxy {

	public SceneHolder viewModule;
	public MainState mainState;
	public GridLoader gridController;
	/**
	 * True until the scene has started once; startScene reads and clears it.
	 */
	private boolean firstStart = true;
	/**
	 * Id of the last overlay opened with a non-null result; handleBack and the store's close
	 * callback close by it.
	 */
	private int overlayId;

	/**
	 * Both accessors return the same AnimationManager singleton.
	 */
	public static AnimationManager getActionHandler() {
		return AnimationManager.getInstance();
	}

	public static AnimationManager getAnimationManager() {
		return AnimationManager.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		((O7TopLevel) findViewById(AppResources.Id.topLevel)).setMainProxy(this);
		SplashView splash = TalkingFriendsApplication.getSplashView();
		splash.setSplashImagePath("splash/splash.png");
		splash.show();

		childModeOverlayId = AppResources.Id.childModeDialog;
		galleryId = R.id.videoGalleryLayout;
		ageGateId = AppResources.Id.sharingAgeGateLayout;
		adContainer = (android.view.ViewGroup) findViewById(AppResources.Id.surfaceoverlay);
		adManager = new AdManager();

		dialogManager = new DialogController(this);
		purchaseManager = TalkingFriendsApplication.getSettings().createPurchaseManager(this);
		// The upgrade SKU is the package name plus ".upgrade"; the same string is given to the
		// dialogs, loaded into the inventory and checked by isAdsSuppressed.
		dialogManager.setInAppBillingIdUpgrade(getPackageName() + ".upgrade");
		purchaseManager.loadInventory(Collections.singletonList(getPackageName() + ".upgrade"));
		dialogManager.setDialogFactory(new PushSubscriptionManager(this));
		addonManager = new AddOnManager();
		exchangeRates = new ExchangeRates(this);
		exchangeRates.load();
		newsOverlay = new NewsOverlay(this, R.id.newsLayout) {
			@Override
			public void onClose() {
				// The news overlay closes under -2, not under overlayId.
				closeOverlay(-2);
			}
		};
		softNews = new SoftNewsManager(this, newsOverlay);
		storeOverlay = new GridOverlay(this, R.id.gridLayout) {
			@Override
			public void onClose() {
				// The store grid closes under whatever id the last successful openOverlay
				// recorded.
				closeOverlay(overlayId);
			}
		};
		gridController = new GridLoader(this, R.id.gridButton, storeOverlay);
		gridController.preloadCallback = new GridLoader.PreloadCallback() {
			@Override
			public void onPreloadDone() {
				viewModule.refresh();
			}
		};
		gridController.videoGalleryListener = new GridLoader.VideoGalleryListener() {
			@Override
			public void onVideoGalleryReady() {
				viewModule.refresh();
			}
		};
		gridController.gridListener = new GridLoader.GridListener() {
			@Override
			public void onGridStart() {
			}

			@Override
			public void onGridFinished(boolean firstInstall, boolean isAutoReloadRefresh) {
				reportingApi.loadGridResponse();
				// Only this callback posts its refresh to the UI thread; the preload and gallery
				// callbacks refresh directly.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						viewModule.refresh();
					}
				});
			}
		};

		setupAds();
		createViews(true, null);
		// The refresh callbacks above and onResume read viewModule, which is first set here.
		viewModule = new SceneHolder(this);
		mainState = new MainState(this);
		PushSubscriptionManager.registerIfDue(this, false);
		LocalReminder.storeAndSchedule(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		running = true;
		paused = false;
		setActive(true);
		resumeEngine();
		gridController.setAutoRefresh(false);
		FlurryHelper.startSessionMonitor(this);
		TalkingFriendsApplication.startSessionTimer();
		// A null screenSize means setScreenSize has not run yet; since running is now true, it
		// starts the scene when it does.
		if (screenSize != null) {
			startScene();
		}
		viewModule.refresh();
	}

	/** The scene starts once the screen has its size: the touch zones and frames are scaled to it. */
	@Override
	public void setScreenSize(int width, int height) {
		super.setScreenSize(width, height);
		// Starts the scene only while resumed; before onResume, onResume does it.
		if (running) {
			startScene();
		}
	}

	private void startScene() {
		if (firstStart) {
			// The engine restarts the microphone only for a running state machine, so the first
			// start sets both going once the scene is entered.
			firstStart = false;
			AnimationManager.getInstance().start(mainState);
			Engine.getInstance().startRecording();
			Engine.getInstance().startPlaybackThread();
		} else {
			// Later starts only switch the running manager to state -2.
			AnimationManager.getInstance().setState(-2);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		FlurryHelper.endSession(this);
		// With running false, a size change during the pause does not start the scene.
		running = false;
		paused = true;
		setActive(false);
		AnimationManager.getInstance().pause();
		stopEngine(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unless a newer activity has taken over, nothing of this one's scene (its states, the
		// runnables its frames posted) may play on into the next one.
		if (TalkingFriendsApplication.getMainProxy() == this) {
			AnimationManager.getInstance().reset();
			Engine engine = Engine.getInstance();
			engine.pendingRunnable = null;
			if (engine.handler != null) {
				// A null token makes removeCallbacksAndMessages drop every callback and message on
				// the shared handler.
				engine.handler.removeCallbacksAndMessages(null);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item opens the settings; the item itself is not checked.
		showMoreSettings();
		return true;
	}

	@Override
	public void showMoreSettings() {
		startActivity(new Intent(this, Preferences.class));
	}

	@Override
	public void applyPreferences() {
		viewModule.refresh();
	}

	@Override
	public boolean isAdsSuppressed() {
		// Ads are suppressed exactly when the upgrade SKU is among the purchased ones.
		return purchaseManager.getPurchasedSkus().contains(getPackageName() + ".upgrade");
	}

	@Override
	public void onChildModeChanged(boolean childMode) {
		viewModule.refresh();
		invalidateOptionsMenu();
	}

	@Override
	public DialogControl openOverlay(int id) {
		DialogControl shown = super.openOverlay(id);
		// A null result leaves overlayId at the previous overlay's id.
		if (shown != null) {
			overlayId = id;
		}
		return shown;
	}

	/** Closes the open overlay; false when there was none. */
	@Override
	public boolean handleBack() {
		// currentOverlay is held by the base; while it is set, back closes it instead of leaving.
		if (currentOverlay == null) {
			return false;
		}
		closeOverlay(overlayId);
		return true;
	}

	@Override
	public void stopViews() {
		if (currentOverlay != null) {
			currentOverlay.hide();
			// Hides without closeOverlay and clears currentOverlay, so handleBack then finds
			// nothing open.
			currentOverlay = null;
		}
	}

	public void updateAdLayout() {
	}

	@Override
	public void onBackPressed() {
		// When allCanClose is false, back is swallowed; otherwise an open overlay closes first,
		// and only with none open does the default handling finish the activity.
		if (!allCanClose() || handleBack()) {
			return;
		}
		super.onBackPressed();
	}
}
