/*
 * Serves as the abstract base activity that ties the app's engine, overlays, ads, reporting and
 * lifecycle hooks together. onCreate configures FunNetworks and installs a listener that turns
 * incoming message URIs into purchases or overlay openings, then starts reporting, event tracking
 * and the session helper. Once the surface size is known, onSurfaceSized derives the scales,
 * translations and matrices that composeBitmap and other drawing code read. Opening an overlay
 * soft-pauses the engine and draws a dimmed still of the last animation frames on a background
 * thread; closing it soft-resumes. Ad visibility is driven by counters changed in runnables posted
 * to uiHandler, and lifecycle calls fan out to the interstitial, listener lists and the onStart
 * and onStop task lists that the task adder classes edit.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.ixtenix.animation.AnimationManager;
import com.ixtenix.engine.Engine;
import com.ixtenix.engine.EngineStopTask;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.animation.AnimationThread;
import com.ixtenix.engine.animation.FrameSource;
import com.ixtenix.engine.audio.PcmSound;
import com.ixtenix.engine.audio.AudioPipeline.AudioSink;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.VideoGalleryManager;
import com.ixtenix.funnetworks.grid.GridLoader;
import com.ixtenix.funnetworks.grid.GridOverlay;
import com.ixtenix.funnetworks.news.NewsOverlay;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.push.PushNotifier;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.ui.BaseDialogController;
import com.ixtenix.funnetworks.ui.DialogControl;
import com.ixtenix.funnetworks.ui.VideoGalleryController;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.postitial.O7Postitial;
import com.ixtenix.talkingfriends.ad.postitial.PostitialCallback;
import com.ixtenix.talkingfriends.addon.AddOnManager;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.events.ActivityResult;
import com.ixtenix.talkingfriends.events.EventDispatcher;
import com.ixtenix.talkingfriends.iap.ExchangeRates;
import com.ixtenix.talkingfriends.iap.IapPack;
import com.ixtenix.talkingfriends.iap.IapPackItem;
import com.ixtenix.talkingfriends.gui.ActiveListener;
import com.ixtenix.talkingfriends.gui.view.ChildModeOverlay;
import com.ixtenix.talkingfriends.gui.view.PromoView;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateStateHandler;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.gui.view.infowebview.InfoWebActions;
import com.ixtenix.talkingfriends.gui.view.infowebview.InfoWebController;
import com.ixtenix.talkingfriends.gui.view.recordermenu.RecorderMenuView;
import com.ixtenix.talkingfriends.gui.view.videosharinggallery.VideoSharingGalleryView;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.offers.OffersCallback;
import com.ixtenix.talkingfriends.options.BaseOptions;
import com.ixtenix.talkingfriends.options.DefaultOptions;
import com.ixtenix.talkingfriends.variants.AppSettings;
import com.ixtenix.talkingfriends.speech.SpeechAnimationBase;
import com.ixtenix.util.AppUtils;
import com.ixtenix.util.NotificationQueue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.springframework.util.Assert;

public abstract class MainProxy extends Activity implements Session.StatusCallback,
		SoftNewsManager.ReportingHost, AdInterfaces.FloaterListener, AdManager.AdManagerCallback,
		PostitialCallback, ActiveListener, AgeGateStateHandler.AgeGateCallback, OffersCallback {

	/**
	 * Holds a process-wide phone frame, starting at 176 by 144, plus the size and offsets it gets
	 * when letterboxed to another aspect ratio; onSurfaceSized calls fitToRatio with the image
	 * ratio.
	 */
	public static final class ScreenConfig {
        public static int phoneWidth;
        public static int phoneHeight;
        public static float aspectRatio;
        public static int scaledHeight;
        public static int scaledWidth;
        public static int offsetY;
        public static int offsetX;

        static {
            phoneWidth = 176;
            phoneHeight = 144;
            // 176 / 144 gives about 1.222, and fitToRatio compares the target ratio against this
            // starting value.
            aspectRatio = (float) phoneWidth / phoneHeight;
            scaledHeight = phoneHeight;
            scaledWidth = phoneWidth;
            offsetY = 0;
            offsetX = 0;
        }

        // Letterboxes the phone-sized frame to the given aspect ratio.
        static void fitToRatio(float ratio) {
            // Only one axis is shrunk per call and the other keeps its current values. For ratio
            // 2.0 (wider than 1.222): scaledHeight = (int)(176 / 2.0) = 88 and offsetY = (144 -
            // 88) / 2 = 28. For ratio 1.0: scaledWidth = 144 and offsetX = (176 - 144) / 2 = 16.
            if (aspectRatio < ratio) {
                scaledHeight = (int) (phoneWidth / ratio);
                offsetY = (phoneHeight - scaledHeight) / 2;
            } else {
                scaledWidth = (int) (phoneHeight * ratio);
                offsetX = (phoneWidth - scaledWidth) / 2;
            }
        }
    }

	/**
	 * Gates postitials in canShowPostitial, which loads this type from the stored jsonResponse
	 * data. With the constructor defaults, the interval of -1 makes canShowPostitial return false
	 * and the slow-connection check stays on.
	 */
	private static class GridPostitial implements NonObfuscatable {

		/**
		 * Minimum seconds between postitials, compared against the time saved by postitialShown; a
		 * negative value turns postitials off.
		 */
		public long postitialIntervalSeconds;
		public boolean dontShowFullPageAdsOnSlowConnection;

		private GridPostitial() {
			postitialIntervalSeconds = -1;
			dontShowFullPageAdsOnSlowConnection = true;
		}
	}

	public static boolean appStarted;

	public static boolean engineReady;

	static final String logTag = MainProxy.class.getName();

	public static NotificationQueue globalState;

	protected static boolean firstRun;

	/**
	 * Handler on the BgndImageThread started in the static block, so bitmap composition in
	 * setupBackground runs off the UI thread; all instances share the one thread.
	 */
	private static Handler bgHandler;

	/**
	 * Guarded by synchronizing on the list itself; the allCan* and dispatch methods iterate a
	 * copy, so a controller may add or remove entries while being asked.
	 */
	@Deprecated
	protected LinkedList<BaseGameController> callbacks;

	/**
	 * Vertical shift, multiplied by the fitted scale, for the first frame in composeBitmap when
	 * fixedHeight is nonzero; offsetX plays the same role for later frames.
	 */
	public int offsetY;

	public int offsetX;

	/**
	 * Parsed from the scaleFactor string resource in onSurfaceSized and multiplied into density.
	 */
	public float scaleFactor;

	/**
	 * createViews builds the recorder menu, video gallery and child mode overlay only for ids that
	 * are non-null; ageGateId feeds the recorder menu.
	 */
	public Integer childModeOverlayId;
	public Integer extraViewId;
	public Integer galleryId;
	public Integer ageGateId;

	public InfoWebController infoWebView;

	public NewsOverlay newsOverlay;

	/**
	 * Set by openOverlay when an overlay is shown and cleared by closeOverlay.
	 */
	public DialogControl currentOverlay;

	protected VideoSharingGalleryView videoGallery;

	protected RecorderMenuView recorderMenu;

	protected PromoView softView;

	public SoftNewsManager softNews;

	public EventTracker eventTracker;

	public PurchaseManager purchaseManager;

	public Runnable pendingRunnable;

	/**
	 * Created on the first request for overlay -10 in getOverlay and reused afterwards; the
	 * message listener loads a clip page in it only once it reports loaded.
	 */
	private VideoGalleryController webOverlay;

	/**
	 * When non-null, restartEngine blocks on it before starting the engine, and an interrupt just
	 * ends the wait early.
	 */
	public CountDownLatch initLatch;

	public ReportingAPI reportingApi;

	public ExchangeRates exchangeRates;

	public GridOverlay storeOverlay;

	protected boolean surfaceReady;

	/**
	 * Created in onCreate on the thread that runs it, so the schedule*Ads methods need onCreate to
	 * have run first, and their runnables run on that thread's looper.
	 */
	public Handler uiHandler;

	protected ChildModeOverlay childModeOverlay;

	public DialogController dialogManager;

	protected AddOnManager addonManager;

	public Interstitial interstitial;
	/**
	 * Raised by interstitialShown and reset together with premiumCount in onNewIntent; a nonzero
	 * interstitial or premium count blocks interstitials, premiums and postitials alike.
	 */
	public int interstitialCount;
	public int premiumCount;
	private UiLifecycleHelper fbLifecycle;

	/**
	 * Acquired in onResume and released in onPause.
	 */
	protected SyncLock sessionManager;

	protected DefaultOptions options;

	/**
	 * Reused by composeBitmap across calls and replaced only when the wanted size changes; the
	 * splash view shows this same bitmap.
	 */
	protected Bitmap backgroundBitmap;

	/**
	 * When above zero, overrides the engine canvas size for the composed background bitmap.
	 */
	protected int bitmapWidth;

	protected int bitmapHeight;

	/**
	 * Starts as the animation image size from loadImageSize; onSurfaceSized replaces it partway
	 * through with referenceWidth, so after that call it holds the reference size.
	 */
	public float designWidth;

	public float designHeight;

	/**
	 * After onSurfaceSized this is the scale for the reference size, while fitScale keeps the
	 * scale for the image size.
	 */
	public float matrixScale;

	/**
	 * Image-to-surface scale from the first fitting pass in onSurfaceSized.
	 */
	public float fitScale;

	/**
	 * Counter kept by incMenuDisabled and decMenuDisabled; the options menu is suppressed while it
	 * is above zero.
	 */
	private int menuDisabledCount;
	private boolean active;

	/**
	 * Animation image width over 320, set in onSurfaceSized and applied to baseMatrix.
	 */
	public float baseScale;

	public float referenceWidth;

	public float referenceHeight;

	/**
	 * Reference-size translation after onSurfaceSized; transXAlt and transYAlt keep the image-size
	 * values from the first pass.
	 */
	public float transX;

	public float transY;

	/**
	 * Surface size over the reference size along the fitted axis.
	 */
	public float fitScaleX;

	/**
	 * Image size over the reference size along the fitted axis.
	 */
	public float altScale;

	public float transXAlt;

	public float transYAlt;

	public DisplayMetrics displayMetrics;

	/**
	 * Image-fit scale plus the centring translation, truncated to whole pixels.
	 */
	public Matrix primaryMatrix;

	/**
	 * Scale and rounded centring translation that fit the reference size to the surface.
	 */
	public Matrix secondaryMatrix;

	/**
	 * Scale only, by baseScale.
	 */
	public Matrix baseMatrix;

	/**
	 * Starts true; openOverlay and closeOverlay read it together with running.
	 */
	public boolean paused;

	public boolean running;

	/**
	 * Delay passed to every postDelayed call in the schedule*Ads methods; it stays zero unless
	 * something assigns it.
	 */
	protected int adDelayMs;

	/**
	 * Copy of primaryMatrix taken before its translation, so it holds the image-fit scale alone.
	 */
	public Matrix baseMatrixCopy;

	/**
	 * When nonzero, composeBitmap uses it as the frame height and shifts frames by offsetY and
	 * offsetX instead of centring them vertically.
	 */
	public int fixedHeight;

	protected boolean useAnimation;

	/**
	 * Runnables run in order on every onStart; StartTaskAdder and StartTaskRemover edit this list.
	 */
	List<Runnable> onStartTasks;

	/**
	 * Runnables run in order on every onStop; StopTaskAdder and StopTaskRemover edit this list.
	 */
	List<Runnable> onStopTasks;

	/**
	 * setOnBackPressedListener empties this list and stores a single wrapper, so it holds one
	 * entry after that call.
	 */
	public List<BackPressListener> backPressListeners;
	/**
	 * Raised in onStart and lowered in onStop; the task adders treat above zero as started and
	 * zero as stopped.
	 */
	int startCount;
	/**
	 * True from softPause until softResume or resumeEngine, or until closeOverlay runs while the
	 * activity is running but paused.
	 */
	public boolean softPaused;
	public double zoomLevel;
	public float density;
	public float imageWidth;
	public float imageHeight;
	/**
	 * Whether restartEngine restarts playback and recording; both are checked only when the
	 * AnimationManager is running.
	 */
	protected boolean restartPlayback;
	/**
	 * Counts scheduleShowAds runs minus scheduleHideAds runs; ads resume on the move from 0 to 1
	 * and pause on the move back to 0.
	 */
	private int adShowCount;
	protected boolean restartRecording;
	protected boolean adsAllowed;
	/**
	 * Counts scheduleAdLayoutShow runs minus scheduleAdLayoutHide runs; the layout changes only on
	 * moves between 0 and 1 while adShowCount is nonzero.
	 */
	private int adLayoutCount;
	public ViewGroup adContainer;
	protected int postitialCount;
	public AdManager adManager;
	protected long sessionStartTime;
	protected Map<String, List<String>> gridDataMap;
	private int adHiddenCount;
	/**
	 * Singleton from EventDispatcher.getInstance; this class fires -6 on destroy, -9 with an
	 * ActivityResult and -700 with a session state.
	 */
	public final EventDispatcher sessionBus = EventDispatcher.getInstance();
	/**
	 * Edited by the synchronized add and remove methods; onWindowFocusChanged,
	 * startActivityForResult and findViewById walk these sets.
	 */
	private Set<AdManager.OnWindowFocusChangedListener> windowFocusListeners;
	private Set<AdManager.StartActivityIntercept> startActivityIntercepts;
	private Set<AdManager.FindContentIntercept> findContentIntercepts;
	/**
	 * Guarded by synchronizing on this activity; runListeners copies a list under that lock before
	 * running it.
	 */
	private final List<Runnable> pauseListeners = new ArrayList<>();
	private final List<Runnable> resumeListeners = new ArrayList<>();

	/**
	 * One-method hook for back presses; setOnBackPressedListener adapts an AdManager listener to
	 * it.
	 */
	public interface BackPressListener {
		boolean onBackPressed();
	}

	static {
		// Created once per process when the class loads and shared by every instance.
		globalState = new NotificationQueue();
		firstRun = true;
	}

	static {
		// Started once when the class loads, so all instances post background work to the same
		// thread.
		HandlerThread thread = new HandlerThread("BgndImageThread");
		thread.start();
		bgHandler = new Handler(thread.getLooper());
	}

	/**
	 * Sets the defaults every instance starts from, with a 320 by 480 reference size and a zoom of
	 * 0.9, and registers this activity as the age gate callback before onCreate runs.
	 */
	public MainProxy() {
		paused = true;
		softPaused = false;
		running = false;
		useAnimation = false;
		referenceWidth = 320;
		referenceHeight = 480;
		callbacks = new LinkedList<>();
		adsAllowed = true;
		restartPlayback = true;
		restartRecording = true;
		onStartTasks = new LinkedList<>();
		onStopTasks = new LinkedList<>();
		backPressListeners = new LinkedList<>();
		zoomLevel = 0.9D;
		windowFocusListeners = new HashSet<>();
		startActivityIntercepts = new HashSet<>();
		findContentIntercepts = new HashSet<>();
		AgeGateStateHandler.setCallback(this);
	}

	@Deprecated
	public final void addCallback(BaseGameController f) {
		synchronized (callbacks) {
			if (!callbacks.contains(f))
				callbacks.add(f);
		}
	}

	@Deprecated
	public final boolean allCanClose() {
		boolean allAgree;
		synchronized (callbacks) {
			Iterator<BaseGameController> iterator = new LinkedList<>(callbacks).iterator();
			allAgree = true;
			while (iterator.hasNext()) {
				allAgree = iterator.next().onBackPressed() & allAgree;
			}
		}
		return allAgree;
	}

	@Deprecated
	public final boolean allCanPause() {
		boolean allAgree;
		synchronized (callbacks) {
			Iterator<BaseGameController> iterator = new LinkedList<>(callbacks).iterator();
			allAgree = true;
			while (iterator.hasNext()) {
				allAgree = iterator.next().isPausable() & allAgree;
			}
		}
		return allAgree;
	}

	@Deprecated
	public final boolean allCanResume() {
		boolean allAgree;
		synchronized (callbacks) {
			Iterator<BaseGameController> iterator = new LinkedList<>(callbacks).iterator();
			allAgree = true;
			while (iterator.hasNext()) {
				allAgree = iterator.next().isResumable() & allAgree;
			}
		}
		return allAgree;
	}

	@Override
	public Interstitial getInterstitial() {
		return interstitial;
	}

	@Override
	public void interstitialLoaded() {
	}

	public final boolean isReady() {
		return surfaceReady;
	}

	public static boolean isEngineReady() {
		return engineReady;
	}

	public static AudioSink getAudioSink() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor edit = prefs.edit();
		// appStartedCount reads as 0 when absent, so the first launch stores 1; apply writes it
		// asynchronously.
		int appCount = prefs.getInt("appStartedCount", 0);
		appCount++;
		edit.putInt("appStartedCount", appCount);
		edit.apply();
		// Records the current thread as ThreadUtil.mainThread before any later code here reads it.
		ThreadUtil.mainThread = Thread.currentThread();
		FunNetworks.setAppName(getPackageName());
		FunNetworks.setAppVersion(ThreadUtil.getVersionName(this));
		FunNetworks.setClientId(TalkingFriendsApplication.loadSecret());
		FunNetworks.setDeviceId(ThreadUtil.getUdid(this));
		FunNetworks.enableVsg(true);
		FunNetworks.setBaseUrl("http://apps.backend.example/rest/talkingFriends/v2/Android");
		FunNetworks.loadBackendUrl(this);
		uiHandler = new Handler();
		TalkingFriendsApplication.migratePreference(this, "gridData");
		TalkingFriendsApplication.migratePreference(this, "jsonResponse");
		TalkingFriendsApplication.migratePreference(this,
                "grid.addOnList");
		TalkingFriendsApplication.migratePreference(this,
                "grid.addOnListH");
		TalkingFriendsApplication.migratePreference(this, "videoLists");
		TalkingFriendsApplication.migratePreference(this, "videoLists");
		TalkingFriendsApplication.setMainProxy(this);
		// Messages are parsed as URIs and routed by host: purchase buys a SKU, info opens the info
		// overlay with an optional action, and video opens the video gallery with an optional clip
		// id. Other hosts, or a null message, host or URI, do nothing.
		FunNetworks.setListener(new FunNetworks.Listener() {
		        @Override
		        public final void onMessage(String msg) {
		            if (msg != null) {
		                Uri uri = Uri.parse(msg);
		                if (uri != null) {
		                    String host = uri.getHost();
		                    if (host != null) {
		                        List<String> pathSegments = uri.getPathSegments();
		                        if (host.equals("purchase")) {
		                            // A purchase message needs exactly one path segment; anything
		                            // else calls onAppReady and stops.
		                            if (pathSegments == null || pathSegments.size() != 1) {
		                                MainProxy.this.onAppReady();
		                                return;
		                            }
		                            String sku = pathSegments.get(0);
		                            try {
		                                String payload;
		                                // A SKU with a dash is split at its first dash: for
		                                // pack-extra-1 the payload is pack and extra-1 goes as the
		                                // second argument. Any exception from the purchase manager
		                                // is printed and swallowed.
		                                if (sku.contains("-")) {
		                                    payload = sku.substring(0, sku.indexOf("-"));
		                                    MainProxy.this.purchaseManager.purchaseWithPayload(payload, sku.substring(sku.indexOf("-") + 1));
		                                } else {
		                                    MainProxy.this.purchaseManager.purchase(sku);
		                                }
		                            } catch (Exception e) {
		                                e.printStackTrace();
		                            }
		                        } else if (host.equals("info")) {
		                            // openOverlay may decline while paused or soft-paused, but the
		                            // action below is still dispatched if the info view exists.
		                            MainProxy.this.openOverlay(-1);
		                            if (pathSegments != null && pathSegments.size() == 1) {
		                                String action = pathSegments.get(0);
		                                if (action != null && MainProxy.this.infoWebView != null && MainProxy.this.infoWebView.infoWebView != null && MainProxy.this.infoWebView.infoWebView.getMainView() != null) {
		                                    // Only shop, web and howtoplay map to actions; other
		                                    // names are ignored.
		                                    if (action.equals("shop")) {
		                                        MainProxy.this.infoWebView.infoWebView.getMainView().dispatchAction(InfoWebActions.BUTTON_URL_SHOP);
		                                    } else if (action.equals("web")) {
		                                        MainProxy.this.infoWebView.infoWebView.getMainView().dispatchAction(InfoWebActions.BUTTON_URL_WEBSITE);
		                                    } else if (action.equals("howtoplay")) {
		                                        MainProxy.this.infoWebView.infoWebView.getMainView().dispatchAction(InfoWebActions.BUTTON_HOW_TO_PLAY);
		                                    }
		                                }
		                            }
		                        } else if (host.equals("video") && VideoGalleryManager.prepare(MainProxy.this)) {
		                            MainProxy.this.openOverlay(-10);
		                            if (pathSegments != null && pathSegments.size() == 1) {
		                                String id = pathSegments.get(0);
		                                // The clip page loads only when the gallery already exists
		                                // and reports loaded, using play.html under the data dir
		                                // with the default language and the clip id as query
		                                // parameters. For language en and id 42 the query is
		                                // ?lc=en&v=42.
		                                if (id != null && MainProxy.this.webOverlay != null && MainProxy.this.webOverlay.loaded) {
		                                    VideoGalleryController videoGalleryController = MainProxy.this.webOverlay;
		                                    videoGalleryController.webView.loadUrl(new StringBuilder("file://").append(new File(new File(ThreadUtil.getDataDir(videoGalleryController.activity), "vghtml/extract"), "play.html").getAbsolutePath()).append("?lc=").append(Locale.getDefault().getLanguage()).append("&v=").append(id).toString());
		                                }
		                            }
		                        }
		                    }
		                }
		            }
		        }
		    });
		reportingApi = new ReportingAPI(this);
		// The session is marked as launched from a notification when the starting intent carries
		// the launchedViaNotification extra.
		reportingApi.startSession(getIntent() != null && getIntent().hasExtra("launchedViaNotification"));
		eventTracker = new EventTracker(this);
		sessionManager = new SyncLock();
		// Only an under-age result changes the ad age gate state here; other results leave it
		// alone.
		if (AgeGateUtil.getAgeCheckResult(this) == AgeGateUtil.AgeCheckResult.NOT_OLD_ENOUGH) {
            AdManager.setAgeGateState(this, 2);
        }
		// This activity is both the host and the status callback, so session changes arrive in
		// call.
		fbLifecycle = new UiLifecycleHelper(this, this);
		fbLifecycle.onCreate(savedInstanceState);
	}

	@Override
	public SyncLock getW3iSessionManager() {
		return sessionManager;
	}

	/**
	 * Creates the interstitial and default options and loads the image size, then registers this
	 * activity with O7Postitial as callback and sets it up.
	 */
	public final void setupAds() {
		interstitial = new Interstitial(this);
		this.options = new DefaultOptions();
		loadImageSize();
		O7Postitial.setupCallback(this);
		O7Postitial.setup(this);
	}

	@Override
	public void incMenuDisabled() {
		menuDisabledCount++;
	}

	@Override
	public void decMenuDisabled() {
		menuDisabledCount--;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (menuDisabledCount > 0 || TalkingFriendsApplication.isChildMode()) ? false
				: super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(AppResources.Menu.settings, menu);
		return true;
	}

	@Override
	public void gotPoints(OfferProvider provider, int points) {
	}

	public void onSetup() {
	}

	@Deprecated
	public final void removeCallback(BaseGameController f) {
		synchronized (callbacks) {
			callbacks.remove(f);
		}
	}

	/**
	 * With inJustDecodeBounds only the image header is read, giving outWidth and outHeight without
	 * allocating pixels, and inScaled false turns off density scaling. The asset is animations/
	 * followed by the package label, and the stream is closed even when decoding throws.
	 */
	private static BitmapFactory.Options readImageBounds()
			throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		InputStream stream = AppUtils.openStream(
				TalkingFriendsApplication.getAssetsDirectory(),
				TalkingFriendsApplication.getAssetManager(), (new StringBuilder(
						"animations/")).append(
						TalkingFriendsApplication.getPackageLabel()).toString());
		try {
			BitmapFactory.decodeStream(stream, null, options);
		} finally {
			stream.close();
		}
		return options;
	}

	/**
	 * Copies the bounds into the design and image sizes and the Engine statics; if reading fails
	 * the exception is swallowed and every size keeps its earlier value.
	 */
	private void loadImageSize() {
		try {
			BitmapFactory.Options options = readImageBounds();
			designWidth = options.outWidth;
			imageWidth = designWidth;
			designHeight = options.outHeight;
			imageHeight = designHeight;
			Engine.imageWidth = (int) imageWidth;
			Engine.imageHeight = (int) imageHeight;
		} catch (Exception exception) {
		}
	}

	/**
	 * Ignores a zero width or height, and only computes anything when the .sd marker exists in the
	 * assets directory or on first run. Example: a 640 by 960 image on a 1080 by 1920 surface has
	 * displayRatio 0.5625 below designRatio 0.667, so it fits height: matrixScale 1920 / 960 = 2,
	 * transX (1080 - 1280) / 2 = -100, transY 0, fitScaleX 1920 / 480 = 4, altScale 960 / 480 = 2.
	 * The second pass for 320 by 480 gives matrixScale 4 and transX -100.
	 */
	public final void onSurfaceSized(int width, int height) {
		ThreadUtil.checkThread();
		if (width != 0 && height != 0) {
			File file = TalkingFriendsApplication.getAssetsDirectory();
			if ((new File(file, ".sd")).exists()
					|| TalkingFriendsApplication.isFirstRun) {
				// The engine image size is loaded here if setupAds has not already filled it.
				if (Engine.imageWidth == 0)
					loadImageSize();
				designWidth = Engine.imageWidth;
				designHeight = Engine.imageHeight;
				displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				// The metrics are overwritten with the surface size, so all later ratios use the
				// surface rather than the whole display.
				displayMetrics.widthPixels = width;
				displayMetrics.heightPixels = height;
				scaleFactor = Float.parseFloat(getString(AppResources.String.scaleFactor));
				density = displayMetrics.density * scaleFactor;
				baseScale = designWidth / 320.0F;
				baseMatrix = new Matrix();
				baseMatrix.preScale(baseScale, baseScale);
				float designRatio = designWidth / designHeight;
				float displayRatio = (float) displayMetrics.widthPixels
						/ displayMetrics.heightPixels;
				// A surface narrower than the image fits the image height and centres
				// horizontally, where a negative translation crops the overflow; otherwise it fits
				// the width and centres vertically. Example for the width branch: 640 by 960 on
				// 1536 by 2048 gives matrixScale 2.4 and transY (2048 - 2304) / 2 = -128.
				if (displayRatio < designRatio) {
					AdManager.fitHeight(true);
					matrixScale = displayMetrics.heightPixels
							/ designHeight;
					fitScale = matrixScale;
					fitScaleX = displayMetrics.heightPixels
							/ referenceHeight;
					altScale = designHeight / referenceHeight;
					transXAlt = transX = (displayMetrics.widthPixels - matrixScale
							* designWidth) / 2.0F;
					transY = 0.0F;
					transYAlt = 0.0F;
				} else {
					AdManager.fitHeight(false);
					matrixScale = displayMetrics.widthPixels
							/ designWidth;
					fitScale = matrixScale;
					fitScaleX = displayMetrics.widthPixels / referenceWidth;
					altScale = designWidth / referenceWidth;
					transYAlt = transY = (displayMetrics.heightPixels - matrixScale
							* designHeight) / 2.0F;
					transX = 0.0F;
					transXAlt = 0.0F;
				}
				primaryMatrix = new Matrix();
				primaryMatrix.preScale(matrixScale, matrixScale);
				// Copied before the translation is added, so it holds the scale alone.
				baseMatrixCopy = new Matrix(primaryMatrix);
				// The translation is truncated toward zero here, while the second pass rounds.
				primaryMatrix.postTranslate((int) transX, (int) transY);
				// From here on the design size is the reference size, and the second pass
				// recomputes only the fitted axis; the other translation stays 0 from the first
				// pass.
				designWidth = referenceWidth;
				designHeight = referenceHeight;
				if (displayRatio < designRatio) {
					matrixScale = displayMetrics.heightPixels
							/ designHeight;
					transX = Math.round((displayMetrics.widthPixels - matrixScale
							* designWidth) / 2.0F);
				} else {
					matrixScale = displayMetrics.widthPixels
							/ designWidth;
					transY = Math.round((displayMetrics.heightPixels - matrixScale
							* designHeight) / 2.0F);
				}
				secondaryMatrix = new Matrix();
				secondaryMatrix.preScale(matrixScale, matrixScale);
				secondaryMatrix.postTranslate(transX, transY);
				// The image ratio is fed to ScreenConfig, not the surface ratio.
				ScreenConfig.fitToRatio(designRatio);
			}
		}
	}

	public final boolean isPaused() {
		return paused;
	}

	@Override
	public boolean isAppSoftPaused() {
		return softPaused;
	}

	public final boolean isRunning() {
		return running;
	}

	@Override
	public String getPreferencesName() {
        return (new StringBuilder()).append(getPackageName()).append("_preferences").toString();
    }

	public static AnimationManager getAnimationManager() {
		return AnimationManager.getInstance();
	}

	@Deprecated
	public static boolean isLegacy() {
		return false;
	}

	public final RecorderMenuView getMainDialog() {
		return recorderMenu;
	}

	public final VideoSharingGalleryView getVideoGallery() {
		return videoGallery;
	}

	public final PromoView getSoftView() {
		return softView;
	}

	public abstract boolean handleBack();

	public final ChildModeOverlay getChildModeOverlay() {
		return childModeOverlay;
	}

	@Override
	public boolean wardrobeItemExists(String item) {
		return false;
	}

	public final SoftNewsManager getSoftNewsManager() {
		return softNews;
	}

	public final AddOnManager getAddonManager() {
		return addonManager;
	}

	public final PurchaseManager getPurchaseManager() {
		return purchaseManager;
	}

	public abstract void stopViews();

	@Deprecated
	public final void createInfoWebView() {
		infoWebView = new InfoWebController(this);
	}

	public final EventTracker getEventTracker() {
		return eventTracker;
	}

	/**
	 * Builds the info controller, then each view whose id is set. The recorder menu's isUnloadable
	 * also calls onPromoHidden and the gallery's calls onPromoShown, each after asking the
	 * superclass, and both default hooks call handleBack.
	 */
	public final void createViews(boolean loadMainSettings, String launchCampaign) {
		createInfoWebView();
		if (ageGateId != null)
			recorderMenu = new RecorderMenuView(this, ageGateId, useAnimation) {

				@Override
				public final synchronized boolean isUnloadable() {
					boolean unloadable = super.isUnloadable();
					MainProxy.this.onPromoHidden();
					return unloadable;
				}

			};
		if (galleryId != null)
			videoGallery = new VideoSharingGalleryView(this, galleryId) {

				@Override
				public final synchronized boolean isUnloadable() {
					boolean unloadable = super.isUnloadable();
					MainProxy.this.onPromoShown();
					return unloadable;
				}

			};
		if (childModeOverlayId != null)
			childModeOverlay = new ChildModeOverlay(this, childModeOverlayId);
	}

	public void onPromoShown() {
		handleBack();
	}

	public void onPromoHidden() {
		handleBack();
	}

	public final void createSoftView(int promoId, String softNewsJson[], int softNewsIds[], String requestData, String launchCampaign, String language) {
		softView = new PromoView(this, AppResources.Id.softViewPlaceholder, softNewsJson, softNewsIds, requestData, launchCampaign, language, null, null);
	}

	/**
	 * Waits for initLatch when present, starts and resets the Engine, then plays a PcmSound of
	 * 1600 zero samples through an anonymous SpeechAnimationBase subclass. Recording and playback
	 * restart only when the AnimationManager is running and the matching restart flag is set.
	 */
	private void restartEngine() {
		if (initLatch != null) {
			try {
				initLatch.await();
			} catch (InterruptedException ex) {
			}
		}
		Engine.getInstance().begin();
		Engine.getInstance();
		Engine.reset();
		new SpeechAnimationBase() {

		}
		.play(new PcmSound(new short[1600]));
		if (AnimationManager.getInstance().isRunning()) {
			if (restartRecording)
				Engine.getInstance().startRecording();
			if (restartPlayback)
				Engine.getInstance().startPlaybackThread();
		}
	}

	/**
	 * Acts only on a running engine, clearing running and setting disabled first, so a second call
	 * skips the stop sequence. The stop is queued as an EngineStopTask message on the engine's
	 * looper, then audio pauses and the recorder is finished; with no looper only the flags
	 * change. With waitForStop true, recording is stopped before anything else.
	 */
	public static void stopEngine(boolean waitForStop) {
		if (waitForStop) {
			Engine.getInstance().stopRecording();
		}
		Engine engine = Engine.getInstance();
		ThreadUtil.checkThread();
		if (engine.running) {
			engine.running = false;
			engine.disabled = true;
			if (engine.messageLooper != null) {
				AnimationThread stopTask = new EngineStopTask(engine);
				stopTask.setFrameRate(Integer.MAX_VALUE);
				engine.messageLooper.handler.sendMessage(engine.messageLooper.handler
						.obtainMessage(0, stopTask));
				if (engine.audioPipeline != null)
					engine.audioPipeline.pause();
				engine.recorder.finishRecording(false, false);
			}
		}
	}

	@Override
	public void softPause() {
		ThreadUtil.checkThread();
		if (!softPaused) {
			softPaused = true;
			AnimationManager.getInstance().pause();
			AnimationManager.getInstance().stop();
			stopEngine(false);
			setupBackground(true);
		}
	}

	@Override
	public void softResume() {
		ThreadUtil.checkThread();
		if (softPaused) {
			softPaused = false;
			restartEngine();
			AnimationManager.getInstance().resume();
			AnimationManager.getInstance().setState(-2);
		}
	}

	/**
	 * Unlike softResume, it does not check softPaused and does not set the animation state.
	 */
	public final void resumeEngine() {
		ThreadUtil.checkThread();
		softPaused = false;
		restartEngine();
		AnimationManager.getInstance().resume();
	}

	@Override
	public void setupBackground(final boolean dim) {
		bgHandler.post(new Runnable() {

			@Override
			public final void run() {
				final Bitmap bitmap = composeBitmap(Engine
						.getInstance().lastAnimations, dim);
				runOnUiThread(new Runnable() {

					@Override
					public final void run() {
						TalkingFriendsApplication.getSplashView()
								.setImageBitmap(bitmap);
						TalkingFriendsApplication.getSplashView()
								.setVisibility(View.VISIBLE);
					}

				});
			}

		});
	}

	/**
	 * Returns null until frames and displayMetrics exist, which is after onSurfaceSized. Otherwise
	 * it draws each frame into the shared backgroundBitmap, reallocating it only when the size
	 * differs, and returns that same bitmap, so callers see it change on the next call.
	 */
	public final Bitmap composeBitmap(List<FrameSource> frames, boolean dim) {
		Bitmap bitmap;
		if (frames == null)
			bitmap = null;
		else if (displayMetrics == null) {
			bitmap = null;
		} else {
			int width;
			if (bitmapWidth > 0)
				width = bitmapWidth;
			else
				width = Engine.getInstance().canvasWidth;
			int height;
			if (bitmapHeight > 0)
				height = bitmapHeight;
			else
				height = Engine.getInstance().canvasHeight;
			if (backgroundBitmap == null)
				backgroundBitmap = Bitmap.createBitmap(width, height,
						android.graphics.Bitmap.Config.RGB_565);
			else if (backgroundBitmap.getWidth() != width
					|| backgroundBitmap.getHeight() != height) {
				// A fresh local lock pairs this thread's wait with the UI runnable's notify;
				// holding it across the post means the notify cannot run before the wait starts.
				final Object lock = new Object();
				synchronized (lock) {
					// The old bitmap may only be released on the UI thread once the view no longer shows it.
					runOnUiThread(new Runnable() {

						@Override
						public final void run() {
							TalkingFriendsApplication
									.getSplashView().setImageBitmap(null);
							backgroundBitmap
									.recycle();

							synchronized (lock) {
								lock.notify();
							}
						}

					});
					// On the UI thread runOnUiThread runs the runnable at once and the reentrant
					// lock lets it notify, so waiting there would never return; only other threads
					// wait.
					if (!ThreadUtil.isMainThread())
						try {
							lock.wait();
						} catch (InterruptedException e) {
						}
				}
				backgroundBitmap = Bitmap.createBitmap(width, height,
						android.graphics.Bitmap.Config.RGB_565);
			}
			Canvas canvas = new Canvas(backgroundBitmap);
			Matrix firstFrameMatrix = null;
			Matrix laterFrameMatrix = null;
			int index = 0;
			// index counts every list entry, skipped ones included, so index 1 means the first
			// entry in the list even when a later one was the first to load.
			for (FrameSource frame : frames) {
				index++;
				Bitmap frameBitmap = loadBitmap(frame);
				if (frameBitmap == null) {
					continue;
				}
				// The fitting matrices are built once, from the first frame that loads, and reused
				// for the rest. Example: a 640 by 960 frame on a 1080 by 1920 screen gives scale
				// 2, dx -100 and dy 0.
				if (firstFrameMatrix == null) {
					firstFrameMatrix = new Matrix();
					laterFrameMatrix = new Matrix();
					float frameWidth;
					// A frame size of 0 falls back to the loaded bitmap's size.
					if (frame.frameWidth == 0)
						frameWidth = frameBitmap.getWidth();
					else
						frameWidth = frame.frameWidth;
					float frameHeight;
					if (fixedHeight == 0)
						frameHeight = frame.frameHeight == 0 ? frameBitmap.getHeight() : frame.frameHeight;
					else
						frameHeight = fixedHeight;
					// Reads the registered proxy's metrics, not this instance's fields.
					float screenWidth = TalkingFriendsApplication
							.getMainProxy().displayMetrics.widthPixels;
					float screenHeight = TalkingFriendsApplication
							.getMainProxy().displayMetrics.heightPixels;
					float scale;
					float dx;
					float dy;
					if (screenWidth / screenHeight < frameWidth / frameHeight) {
						scale = screenHeight / frameHeight;
						dx = (screenWidth - frameWidth * scale) / 2.0F;
						dy = 0.0F;
					} else {
						scale = screenWidth / frameWidth;
						dy = (screenHeight - scale * frameHeight) / 2.0F;
						dx = 0.0F;
					}
					firstFrameMatrix.preScale(scale, scale);
					laterFrameMatrix.preScale(scale, scale);
					// With fixedHeight set, the first entry is shifted down by offsetY and later
					// ones by offsetX, both times the scale; otherwise all are centred by dy.
					firstFrameMatrix.postTranslate(dx, fixedHeight == 0 ? dy : offsetY * scale);
					if (fixedHeight != 0)
						dy = offsetX * scale;
					laterFrameMatrix.postTranslate(dx, dy);
				}
				// A frame's own matrix replaces the fitted one; it is copied so the per-frame
				// transforms below leave the shared matrices untouched.
				Matrix frameMatrix = new Matrix(frame.matrix == null ? index == 1 ? firstFrameMatrix : laterFrameMatrix : frame.matrix);
				// Pre steps act in frame space and post steps in screen space, so a point is
				// scaled by layerScale, then frame.scale, moved by the frame offset, mapped by the
				// base matrix, moved by the screen offset and finally scaled by screenScale.
				frameMatrix.preTranslate(frame.offsetX,
						frame.offsetY);
				frameMatrix.postTranslate(frame.screenOffsetX,
						frame.screenOffsetY);
				frameMatrix.preScale(frame.scale, frame.scale);
				frameMatrix.postScale(frame.screenScale, frame.screenScale);
				if (frame.baseHeight != 0) {
					// Example: imageHeight 960 on baseHeight 480 doubles the frame.
					float layerScale = imageHeight / frame.baseHeight;
					frameMatrix.preScale(layerScale, layerScale);
				}
				canvas.drawBitmap(frameBitmap, frameMatrix, null);
				// Bitmaps of enabled, non-cacheable frames are recycled right after drawing;
				// others are kept.
				if (frame.enabled && !frame.cacheable)
					frameBitmap.recycle();
			}
			// Alpha 119 of 255 black darkens the picture by about 47 percent.
			if (dim)
				canvas.drawARGB(119, 0, 0, 0);
			bitmap = backgroundBitmap;
		}
		return bitmap;
	}

	/**
	 * An IOException becomes null, which makes composeBitmap skip that frame.
	 */
	private Bitmap loadBitmap(FrameSource frame) {
		Bitmap bitmap;
		try {
			bitmap = frame.loadBitmap(this, true);
		} catch (IOException e) {
			bitmap = null;
		}
		return bitmap;
	}

	public boolean isAdsSuppressed() {
		return false;
	}

	/**
	 * Unknown ids do nothing. While running, a paused activity only clears softPaused. Otherwise
	 * the engine is soft-resumed and onOverlayClosed runs.
	 */
	public void closeOverlay(int id) {
		DialogControl overlay = getOverlay(id);
		if (overlay != null) {
			overlay.hide();
			currentOverlay = null;
			if (running) {
				if (paused)
					softPaused = false;
				else {
					softResume();
					onOverlayClosed(id);
				}
			}
		}
	}

	public Dialog createDialog(int id, Dialog dialog) {
		return dialogManager.createDialog(id, dialog);
	}

	@Deprecated
	public final boolean dispatchActivityResult(int requestCode, int resultCode,
			Intent data) {
		boolean allAgree;
		synchronized (callbacks) {
			Iterator<BaseGameController> iterator = new LinkedList<>(callbacks).iterator();
			allAgree = true;
			while (iterator.hasNext()) {
				allAgree = iterator.next().isDialogAllowed(requestCode) & allAgree;
			}
		}
		return allAgree;
	}

	public void dismissAppDialog(int id) {
		dialogManager.onDialogDismissed(id);
	}

	public void showAppDialog(int id) {
		dialogManager.answerDialog(id);
	}

	/**
	 * Only the info overlay (-1) gets extra handling: handleBack runs if its controller still
	 * reports the overlay visible after hiding.
	 */
	public final void onOverlayClosed(int id) {
		switch (id) {
		case -1:
			DialogControl overlay = getOverlay(id);
			if (overlay != null && overlay instanceof InfoWebController
					&& ((InfoWebController) overlay).overlayVisible)
				handleBack();
			break;
		default:
			break;
		}
	}

	public DialogControl openOverlay(int id) {
		DialogControl shown = null;
		// Shows an overlay only while running, not paused and not soft-paused. The engine is
		// soft-paused before the overlay appears. Returns null when nothing was shown.
		if (running && !paused && !softPaused) {
			DialogControl overlay = getOverlay(id);
			// The engine is soft-paused before show, so it has stopped and the dimmed still is
			// being prepared before the overlay appears.
			if (overlay != null && overlay.canShow()) {
				softPause();
				overlay.show();
				currentOverlay = overlay;
				shown = overlay;
			}
		}
		return shown;
	}

	/**
	 * Maps overlay ids to controllers, returning null for unknown ids. Ids -11 and -3 share
	 * storeOverlay and differ only in the grid URL set on it during this call, so merely looking
	 * one up repoints the store. Id -10 builds the video gallery on first use; its close closes
	 * overlay -10 and then calls onPromoShown.
	 */
	public DialogControl getOverlay(int id) {
		BaseDialogController overlay;
		switch (id) {
		case -11:
			storeOverlay.gridUrl = GridLoader
					.getButtonShopUrl(this);
			overlay = storeOverlay;
			break;
		case -10:
			if (webOverlay == null) {
				webOverlay = new VideoGalleryController(this,
						adContainer, sessionBus) {

					@Override
					public final void close() {
						MainProxy.this.closeOverlay(-10);
						MainProxy.this.onPromoShown();
					}

				};
			}
			overlay = webOverlay;
			break;
		case -3:
			storeOverlay.gridUrl = GridLoader
					.getGridHtmlUrl(this);
			overlay = storeOverlay;
			break;
		case -2:
			overlay = newsOverlay;
			break;
		case -1:
			overlay = infoWebView;
			break;
		default:
			overlay = null;
			break;
		}
		return overlay;
	}

	public String getCurrencyName() {
		return "coins";
	}

	@Override
	public int offersPointsDivisor() {
		return 1;
	}

	public final double getZoomLevel() {
		return zoomLevel;
	}

	public void onAdsToggled(boolean childMode) {
	}

	@Override
	public boolean useOffers() {
		TalkingFriendsApplication.loadSettings();
		return AppSettings.hasAudioOffers();
	}

	@Override
	public boolean shouldStartAdsImmediately() {
		return true;
	}

	public String getAudioQuality() {
		return "448k";
	}

	@Override
	public final void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public final boolean isActive() {
		return active;
	}

	@Override
	public boolean positionInKeywords(String pos, Set<String> keywords) {
		return keywords.contains(pos);
	}

	/** The encoder's first end marker: a second one lets it finish the output. */
	public static void stopRecording(Recorder recorder) {
		recorder.session.enqueueEnd();
	}

	public static int getDefaultTimeout() {
		return 45000;
	}

	public static void preloadStatic() {
	}

	@Override
	public void onStop() {
		super.onStop();
		startCount--;
		Iterator<Runnable> iterator = onStopTasks.iterator();
		do {
			if (!iterator.hasNext())
				break;
			Runnable runnable = iterator.next();
			runnable.run();
		} while (true);
		if (interstitial != null)
			interstitial.onStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		startCount++;
		Iterator<Runnable> iterator = onStartTasks.iterator();
		do {
			if (!iterator.hasNext())
				break;
			Runnable runnable = iterator.next();
			runnable.run();
		} while (true);
		if (interstitial != null)
			interstitial.onStart(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	public static float scaleValue(float a) {
		return a;
	}

	public static void prepareStatic() {
	}

	public static void releaseStatic() {
	}

	public static String getPaddingImagePath() {
		return "animations/padding/padding.jpg";
	}

	public static String getPaddingName() {
		return "padding";
	}

	public static int getDefaultOffset() {
		return 0;
	}

	@Override
	public void removeOtherViews() {
		final View topLevel = findViewById(AppResources.Id.topLevel);
		final ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		runOnUiThread(new Runnable() {

			@Override
			public final void run() {
				for (int i = 0; i < content.getChildCount(); i++) {
					View childAt = content.getChildAt(i);
					if (childAt != topLevel) {
						content.removeView(childAt);
						break;
					}
				}
			}

		});
	}

	public static void resetStatic() {
	}

	public void refreshViews() {
	}

	@Override
	public void forceGridCheck() {
	}

	public static void clearStatic() {
	}

	public static void loadStatic() {
	}

	@Override
	public void interstitialShown() {
		interstitialCount++;
	}

	@Override
	public boolean canShowInterstitial() {
		return getResources().getBoolean(AppResources.Bool.useInterstitials) &&
               premiumCount == 0 &&
               interstitialCount == 0 &&
               postitialCount == 0;
	}

	public static void trackInterstitial() {
	}

	@Override
	public void premiumShown() {
		premiumCount++;
	}

	@Override
	public boolean canShowPremium() {
		return getResources().getBoolean(AppResources.Bool.useInterstitials) &&
               !Engine.getInstance().recorder.recording &&
               premiumCount == 0 &&
               interstitialCount == 0;
	}

	public static void trackPremium() {
	}

	@Override
	public void postitialRetrieved() {
		postitialCount++;
		if (isInDebugMode())
			runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					Toast.makeText(getApplicationContext(), "Loaded Postitials", Toast.LENGTH_LONG).show();
				}

			});
	}

	@Override
	public void postitialShown() {
		// Stores the show time with commit, which writes synchronously, so canShowPostitial
		// measures the interval from it; also resets postitialCount.
		SharedPreferences.Editor editor = getSharedPreferences("com.ixtenix.postitials", MODE_PRIVATE).edit();
		editor.putLong("lastPostitialShown", System.currentTimeMillis());
		editor.commit();
		postitialCount = 0;
	}

	@Override
	public void clipLoaded() {
	}

	@Override
	public boolean canShowPostitial() {
		boolean canShow;
		if (isAdsSuppressed()) {
			canShow = false;
		} else if (isInDebugMode()) {
			canShow = true;
		} else {
			GridPostitial config = null;
			try {
				config = ThreadUtil.readFromFile(
						this, "jsonResponse", GridPostitial.class);
			} catch (IOException e) {
			}
			// A read failure leaves config null, which also refuses.
			if (config == null || config.postitialIntervalSeconds < 0L) {
				canShow = false;
			} else {
				if (config.dontShowFullPageAdsOnSlowConnection) {
					ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
					boolean fastConnection;
					if (networkInfo != null && networkInfo.isConnected()) {
						int type = networkInfo.getType();
						int subtype = networkInfo.getSubtype();
						// Wi-Fi, WiMAX and Ethernet are all fast. Mobile is judged by subtype.
						if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX
								|| type == ConnectivityManager.TYPE_ETHERNET) {
							fastConnection = true;
						} else if (type == ConnectivityManager.TYPE_MOBILE) {
							// Mobile subtypes counted as fast enough for full page ads.
							switch (subtype) {
								case TelephonyManager.NETWORK_TYPE_UMTS:
								case TelephonyManager.NETWORK_TYPE_EVDO_0:
								case TelephonyManager.NETWORK_TYPE_EVDO_A:
								case TelephonyManager.NETWORK_TYPE_HSDPA:
								case TelephonyManager.NETWORK_TYPE_HSUPA:
								case TelephonyManager.NETWORK_TYPE_HSPA:
								case TelephonyManager.NETWORK_TYPE_EVDO_B:
								case TelephonyManager.NETWORK_TYPE_LTE:
								case TelephonyManager.NETWORK_TYPE_EHRPD:
								case TelephonyManager.NETWORK_TYPE_HSPAP:
									fastConnection = true;
									break;
								default:
									fastConnection = false;
									break;
							}
						} else {
							fastConnection = false;
						}
					} else {
						fastConnection = false;
					}
					if (!fastConnection) {
						return false;
					}
				}
				if (interstitialCount == 0 && premiumCount == 0) {
					SharedPreferences sharedPref = getSharedPreferences("com.ixtenix.postitials", MODE_PRIVATE);
					// Example: an interval of 300 seconds with the last show 200 seconds ago gives
					// 200000 < 300000, so false. With no stored time the default 0 makes the
					// elapsed time the whole epoch in milliseconds, so it passes.
					canShow = System.currentTimeMillis() - sharedPref.getLong("lastPostitialShown", 0L)
							>= config.postitialIntervalSeconds * 1000L;
				} else {
					canShow = false;
				}
			}
		}
		return canShow;
	}

	public static void updateKeywords() {
	}

	@Override
	public void gotMiscPoints(String source, int points) {
	}

	@Override
	public void gotClipPoints(BaseOptions options, int points) {
	}

	public static void initExtras() {
	}

	public static void releaseExtras() {
	}

	public void onExtrasReady() {
	}

	@Override
	public void onPause() {
		super.onPause();
		if (softNews != null && softNews.canShowNews(false, true, true))
			if (sessionStartTime != 0L)
				reportingApi
						.logEvent2(
								"exit",
								(new String[] {
										"duration",
										(new StringBuilder()).append(
												System.currentTimeMillis()
														- sessionStartTime)
												.toString() }));
			else
				reportingApi.logEvent2("exit", new String[0]);
		fbLifecycle.onPause();
		runListeners(pauseListeners);
		stopViews();
		runListeners(resumeListeners);
		if (interstitial != null)
			interstitial.onPause(this);
		if (softNews != null) {
			softNews.host.getReportingApi().logEvent2("pause", new String[0]);
			NewsOverlay.pause();
		}
		eventTracker.endSession();
		sessionManager.release();
		O7Postitial.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (interstitial != null)
			interstitial.onResume(this);
		if (softNews != null) {
			softNews.host.getReportingApi().logEvent2("resume", new String[0]);
			NewsOverlay.resume();
		}
		sessionManager.acquire();
		Offers.onResume();
		Session sess =  Session.getActiveSession();
		if (sess != null && (sess.isOpened() || sess.isClosed())) {
            call(sess, sess.getState(), null);
        }
		fbLifecycle.onResume();
		O7Postitial.onResume(this);
		eventTracker.startSession();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PushNotifier.NOTIFICATION_ID);
	}

	@Override
	public boolean isFloater(Set<String> set) {
		return false;
	}

	/**
	 * Ads resume only when the show count moves from 0 to 1, and the layout is shown then only if
	 * the layout count is exactly 1. Example: show, show, hide, hide gives counts 1, 2, 1, 0, so
	 * onResume runs at the first step and onPause at the last.
	 */
	public final void scheduleShowAds() {
		uiHandler.postDelayed(
				new Runnable() {

					@Override
					public final void run() {
						if (!isAdsSuppressed() && adManager != null) {
							adShowCount++;
							if (adShowCount == 1) {
								adManager.onResume();
								if (adLayoutCount == 1) {
									View adLayout = findViewById(AppResources.Id.adLayout);
									if (adLayout != null) {
										adLayout.setVisibility(View.VISIBLE);
									}
									adManager.showAds();
								}
							}
						}
					}

				},
				adDelayMs
			);
	}

	/**
	 * Pairs with scheduleShowAds; only the move back to 0 pauses the ad manager.
	 */
	public final void scheduleHideAds() {
		uiHandler.postDelayed(
				new Runnable() {

					@Override
					public final void run() {
						if (adManager != null) {
							adShowCount--;
							if (adShowCount == 0) {
								adManager.onPause();
							}
						}
					}

				}, adDelayMs);
	}

	/**
	 * Shows the layout and ads when the layout count reaches exactly 1 while ads are active;
	 * floaterHidden calls it.
	 */
	public final void scheduleAdLayoutShow() {
		uiHandler.postDelayed(
				new Runnable() {

					@Override
					public final void run() {
						if (!isAdsSuppressed()
								&& adManager != null) {
							adLayoutCount++;
							if (adShowCount != 0 && adLayoutCount == 1) {
								View adLayout = findViewById(AppResources.Id.adLayout);
								if (adLayout != null) {
									adLayout.setVisibility(View.VISIBLE);
								}
								adManager.showAds();
							}
						}
					}

				},
				adDelayMs);
	}

	/**
	 * Hides ads and gives the layout the passed visibility when the layout count reaches 0 while
	 * ads are active; floaterShown calls it with INVISIBLE.
	 */
	public final void scheduleAdLayoutHide(final int visibility) {
		uiHandler.postDelayed(
				new Runnable() {

					@Override
					public final void run() {
						if (!isAdsSuppressed()
								&& adManager != null) {
							adLayoutCount--;
							if (adShowCount != 0 && adLayoutCount == 0) {
								View adLayout = findViewById(AppResources.Id.adLayout);
								if (adLayout != null) {
									adLayout.setVisibility(visibility);
								}
								adManager.hideAds();
							}
						}
					}

				},
				adDelayMs);
	}

	/**
	 * Posts scheduleHideAds' runnable first with the same delay, so on the shared looper the show
	 * count drops before the permanent hide runs.
	 */
	public final void scheduleHideAdsPermanent() {
		scheduleHideAds();
		uiHandler.postDelayed(
				new Runnable() {

					@Override
					public final void run() {
						// adHiddenCount only grows, so only the first call hides the layout.
						if (adManager != null && ++adHiddenCount == 1) {
							View adLayout = findViewById(AppResources.Id.adLayout);
							if (adLayout != null) {
								adLayout.setVisibility(View.GONE);
							}
							adManager.hideAds();
						}
					}

				}, adDelayMs);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		fbLifecycle.onDestroy();
		sessionBus.fire(-6);
		if (interstitial != null)
			interstitial.onDestroy(this);
		if (this.reportingApi != null) {
			ReportingAPI reportingApi = this.reportingApi;
			ThreadUtil.checkThread();
			if (reportingApi.workerThread != null)
				reportingApi.workerThread.quit();
			if (reportingApi.logThread != null)
				reportingApi.logThread.quit();
			reportingApi.activity = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		fbLifecycle.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		fbLifecycle.onActivityResult(requestCode, resultCode, data);
		sessionBus.fireWithData(-9, new ActivityResult(requestCode, resultCode, data));
		dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final ReportingAPI getReportingApi() {
		return reportingApi;
	}

	@Override
	public final void setAppStartTime(long time) {
		sessionStartTime = time;
	}

	public final SharedPreferences getPrefs() {
		return getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
	}

	@Override
	public AdManager getAdManager() {
		return adManager;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public boolean isInDebugMode() {
		return TalkingFriendsApplication.isTraceEnabled();
	}

	@Override
	public String getAppName() {
		return TalkingFriendsApplication.getAppName();
	}

	@Override
	public void logEvent(String eventId, Object... data) {
		FlurryHelper.logEvent(eventId, data);
	}

	@Override
	public boolean isRecording() {
		return Engine.getInstance().recorder.recording;
	}

	@Override
	public void setOnBackPressedListener(
			final AdManager.OnBackPressedListener listener) {
		BackPressListener push = new BackPressListener() {

			@Override
			public final boolean onBackPressed() {
				return listener.onBackPressed();
			}

		};
		backPressListeners.clear();
		backPressListeners.add(push);
	}

	@Override
	public void addOnBackPressedListener(
			AdManager.OnBackPressedListener listener) {
	}

	@Override
	public void removeOnBackPressedListener(
			AdManager.OnBackPressedListener listener) {
	}

	@Override
	public void stopDrawing() {
		Engine.getInstance().disabled = true;
	}

	@Override
	public void startDrawing() {
		Engine.getInstance().disabled = false;
	}

	@Override
	public int getFloaterID() {
		return AppResources.Id.floater;
	}

	@Override
	public int getPremiumID() {
		return AppResources.Id.premium;
	}

	@Override
	public int getExchangeRate(String packId) {
		ExchangeRates rates = exchangeRates;
		int rate;
		if (rates == null) {
			rate = -1;
		} else if (!rates.hasPacks()) {
			rate = -1;
		} else {
			String currencyName = getCurrencyName();
			Assert.state(rates.hasPacks(), "Not ready");
			IapPack rate1 = rates.packs.get(packId);
			Integer rate2;
			if (rate1 == null) {
				rate2 = null;
			} else {
				Assert.state(rates.hasPacks(), "Not ready");
				IapPackItem rate3 = rate1.itemMap.get(currencyName);
				if (rate3 == null) {
					rate2 = null;
				} else {
					rate2 = rate3.amount;
				}
			}
			rate = rate2 == null ? -1 : rate2.intValue();
		}
		return rate;
	}

	@Override
	public String getSharedPreferencesName() {
		return "prefs";
	}

	@Override
	public String getUserAgent() {
		return TalkingFriendsApplication.loadSecret();
	}

	public final Map<String, List<String>> getCachedGrid() {
		return gridDataMap;
	}

	@Override
	public boolean ignoreInterstitialLoadInterval() {
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		interstitialCount = 0;
		premiumCount = 0;
	}

	public void onAppReady() {
	}

	@Override
	public final void onFinished(int action) {
		AdManager.setAgeGateState(this, action);
	}

	@Override
	public void call(Session sess, SessionState state,
			Exception exception) {
        sessionBus.fireWithData(-700, state);
	}

	@Override
	public void floaterShown() {
		scheduleAdLayoutHide(View.INVISIBLE);
	}

	@Override
	public void floaterHidden() {
		scheduleAdLayoutShow();
	}

	@Override
	public SharedPreferences getPreferences() {
		return getPrefs();
	}

	@Override
	public synchronized void addOnWindowFocusChangedListener(
			AdManager.OnWindowFocusChangedListener listener) {
		windowFocusListeners.add(listener);
	}

	@Override
	public synchronized void removeOnWindowFocusChangedListener(
			AdManager.OnWindowFocusChangedListener listener) {
		windowFocusListeners.remove(listener);
	}

	@Override
	public synchronized void onWindowFocusChanged(boolean windowFocus) {
		super.onWindowFocusChanged(windowFocus);
		Iterator<AdManager.OnWindowFocusChangedListener> iterator = windowFocusListeners.iterator();
		do {
			if (!iterator.hasNext())
				break;
			AdManager.OnWindowFocusChangedListener listener = iterator.next();
			listener.onWindowFocusChanged(windowFocus);
		} while (true);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		Iterator<AdManager.StartActivityIntercept> iterator = startActivityIntercepts.iterator();
		boolean doIntercept = false;
		do {
			if (iterator.hasNext()) {
				AdManager.StartActivityIntercept intercept = iterator.next();
				if (!intercept.startActivityForResult(intent, requestCode))
					continue;
				doIntercept = true;
				break;
			}
			break;
		} while (true);
		if (doIntercept) {
			return;
		} else {
			super.startActivityForResult(intent, requestCode);
			return;
		}
	}

	@Override
	public synchronized void addStartActivityIntercept(
			AdManager.StartActivityIntercept intercept) {
		startActivityIntercepts.add(intercept);
	}

	@Override
	public synchronized void removeStartActivityIntercept(
			AdManager.StartActivityIntercept intercept) {
		startActivityIntercepts.remove(intercept);
	}

	@Override
	public synchronized void addFindContentIntercept(AdManager.FindContentIntercept intercept) {
		findContentIntercepts.add(intercept);
	}

	@Override
	public synchronized void removeFindContentIntercept(
			AdManager.FindContentIntercept intercept) {
		findContentIntercepts.remove(intercept);
	}

	@Override
	public View findViewById(int id) {
		View view = null;
		if (id == android.R.id.content) {
			Iterator<AdManager.FindContentIntercept> iterator = findContentIntercepts.iterator();
			do {
				if (!iterator.hasNext())
					break;
				AdManager.FindContentIntercept intercept = iterator.next();
				view = intercept
						.findContentView((ViewGroup) super.findViewById(id));
				if (view != null) {
					break;
				}
			} while (true);
		}
		if (view == null) {
			view = super.findViewById(id);
		}
		return view;
	}

	public static boolean isPaidVersion() {
		return false;
	}

	@Override
	public void onBackPressed() {
		if(!O7Postitial.beAndroidCompliant) {
			super.onBackPressed();
		} else {
			startActivity(new Intent("android.intent.action.MAIN")
			 .addCategory("android.intent.category.HOME"));
		}
	}

	/** The size of the top-level view, from its first layout. */
	public Point screenSize;

	/**
	 * Stores the size and runs onSurfaceSized with it, so the zero-size and marker-file rules of
	 * that method apply here.
	 */
	public void setScreenSize(int width, int height) {
		screenSize = new Point(width, height);
		onSurfaceSized(width, height);
	}

	public final void surfaceReady() {
		surfaceReady = true;
	}

	public void onRecordingStarting() {
	}

	public void onRecordingStopped() {
	}

	public void onRecordingStarted() {
	}

	public void onRecordingFinished() {
	}

	public void showRecordingError() {
		runOnUiThread(new CantRecordToast(this));
	}

	public boolean isDemo() {
		return false;
	}

	/**
	 * Pause listeners run when the activity starts to pause, resume listeners once its views are
	 * stopped, so a listener can hold work back while a pause is under way.
	 */
	public final synchronized void addPauseListener(Runnable listener) {
		pauseListeners.add(listener);
	}

	public final synchronized void removePauseListener(Runnable listener) {
		pauseListeners.remove(listener);
	}

	public final synchronized void addResumeListener(Runnable listener) {
		resumeListeners.add(listener);
	}

	public final synchronized void removeResumeListener(Runnable listener) {
		resumeListeners.remove(listener);
	}

	/**
	 * The copy is taken under the lock and run outside it, so a listener can add or remove
	 * listeners while running without a concurrent modification.
	 */
	private void runListeners(List<Runnable> listeners) {
		List<Runnable> copy;
		synchronized (this) {
			copy = new ArrayList<>(listeners);
		}
		for (Runnable listener : copy) {
			listener.run();
		}
	}

	public static void ensureReady() {
	}

	public static void stubAd() {
	}

	public void applyPreferences() {
	}

	public void onChildModeChanged(boolean childMode) {
	}

	public void showMoreSettings() {
	}

	public static void showAchievements() {
	}

	public void onViewOpened() {
	}

	public void onMenuChanged(boolean closeRequested) {
    }

	public final void showDialogById(int id) {
		showAppDialog(id);
	}
}
