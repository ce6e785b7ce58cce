/*
 * Fetches a JSON configuration grid from the server, copies its fields into the "prefs" shared
 * preferences and several private files, and then tells listeners and dependent components that
 * new values are available. startGridDownload reads the last stored app groups and runs
 * downloadGrid on a new thread. It repeats the download once when the grid carried a generated
 * UDID, then syncs and refreshes the video gallery with retries. downloadGrid stages almost all
 * preference writes in one editor that is committed only after the response has been parsed, so a
 * failure before the commit leaves those preferences as they were, apart from files written
 * directly. The static gridInProgress flag, read through isDownloading, is shared by every
 * instance, and the static getters read back what the last download stored.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.VideoGalleryManager;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.view.videosharinggallery.VideoGalleryStore;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GridLoader downloads the grid from the server, interprets the JSON response and stores its values
 * in shared preferences for later use.
 * <p/>
 * {@link #startGridDownload(boolean)} downloads the grid on a background thread and then syncs the video gallery.
 * {@link #downloadGrid} downloads the grid on the calling thread.
 */

public class GridLoader {

    public static final String TAG = GridLoader.class.getName();

    /**
     * 1000 * 60 * 1 ms is 60000 ms, one minute; the field is static and mutable, so a change
     * applies to every loader.
     */
    public static long minRefreshIntervalMs = 1000 * 60 * 1;


    /**
     * Primitive types prefKeys
     */
    protected static String[] directPrefKeys = {"promoVideoText", "sendFbFormat", "sendSmsFormat", "renrenPageId", "assetsURLPrefix", "iapFreeOffersCount", "reportingId"};


    /**
     * pnp prefKeys
     */
    protected static String[] pnpPrefKeys = {"pnp"};

    /**
     * prefKeys removed from preferences when missing in the grid
     */
    protected static String[] userPrefKeys = {"subscriptionEmail", "subscribed", "musicVideoName", "musicVideoTitle", "subscribedPush", "videoGalleryMaxAge", "videoGalleryBadge", "rewardedPushRequest", "generatedUdid"};

    /**
     * URL prefKeys
     */
    protected static String[] urlPrefKeys = {"aboutFBUrl", "aboutTWUrl", "promoVideoUrl", "promoVideoClickUrl", "promoVideoImpressionUrl",
        "fblIAP", "gridHtmlUrl", "musicVideoBuyUrl", "musicVideoFullVersionUrl", "musicVideoUrl", "musicVideoBuyLabel", "reportingUrl", "rateAppUrl", "videoGalleryHtmlUrl", "buttonShopUrl"};


    /**
     * pointer to the activity (Game)
     */
    public final Activity activity;

    /**
     * current gridListener instance
     */
    public GridListener gridListener;

    /**
     * current videoGalleryListener instance
     */
    public VideoGalleryListener videoGalleryListener;

    /**
     * true if Grid is downloading
     */
    private static boolean gridInProgress = false;


    /**
     * custom callbacks for this plugin
     */
    protected GridOverlay callbacks;

    protected final int pluginId;
    /**
     * Built by the constructor with a back reference to this loader; setAutoRefresh forwards to
     * it, and downloadGrid calls its onGridDownloaded in the finally block after both success and
     * failure.
     */
    protected final GridController taskHandler;
    protected AdPriorityListener adPriorityListener;

    /**
     * Shared by all getPromoText calls: when a pid is missing from a found group, that pid is
     * remembered here, so a later lookup with pid default in a non-default group can retry the
     * default group under the remembered id.
     */
    public static String currentPromoGroup = "default"; //for Random Promo List
    protected AdProviderHolder adProviderHolder;
    /**
     * Created in the constructor from the activity; startGridDownload syncs and then refreshes it
     * after each download.
     */
    public final VideoGalleryManager videoGalleryManager;
    public PreloadCallback preloadCallback;

    public static void notifyGridReady(GridOverlay callbacks) {
    }

    /**
     * Delegates to the controller, passing whether a dialog is open; the scheduling itself lives
     * in GridController.
     */
    public final void setAutoRefresh(boolean isDialogOpen) {
        taskHandler.startDownload(isDialogOpen);
    }

    /**
     * Returns this so the call can be chained after construction; set it before startGridDownload,
     * which reads the field when it starts.
     */
    public final GridLoader setAdPriorityListener(AdPriorityListener adPriorityListener) {
        this.adPriorityListener = adPriorityListener;
        return this;
    }

    /**
     * Reads the priority text last stored by downloadGrid (array text, or null if no grid supplied
     * one) and hands it to the listener; a null listener makes this a no-op. runOnUiThread is
     * passed through unchanged for the listener to act on.
     */
    public static void notifyAdProviderPriority(AdPriorityListener listener, Context context, boolean runOnUiThread) {
        if (listener != null) {
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String adProviderPriority = prefs.getString("adProviderPriority", null);
            listener.onAdProvidersReceived(adProviderPriority, runOnUiThread);
        }
    }

    public static void notifyVideoAdProviders(AdProviderHolder listener, Context context, boolean runOnUiThread) {
        if (listener != null) {
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String videoAdProviders = prefs.getString("videoAdProviders", null);
        }
    }

    /**
     * callbacks must be a GridOverlay or null, otherwise the cast throws ClassCastException. The
     * controller and gallery manager are built here, so the loader is ready for startGridDownload
     * right after construction.
     */
    public GridLoader(Activity activity, int pluginId, Object callbacks) {
        this.activity = activity;
        this.pluginId = pluginId;
        this.callbacks = (GridOverlay) callbacks;
        this.taskHandler = new GridController(this);
        this.videoGalleryManager = new VideoGalleryManager(activity);
        // On KitKat and later, WebView contents become inspectable through remote debugging, but
        // only when the app's manifest marks it debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Reads the stored app groups on the calling thread, then does all network work on a new
     * background thread; reload is forwarded to downloadGrid as its auto-reload flag.
     */
    public final void startGridDownload(final boolean reload) {
        try {
            // The previous download's app groups feed the installed-apps parameter of the new
            // request. If reading this file throws IOException, the catch below skips the whole
            // download and the gallery sync.
            final String gridData = ThreadUtil.readFile(activity, "gridData");
            // The listener first gets the priority stored by the previous grid, with runOnUiThread
            // false; downloadGrid notifies it again with the fresh value.
            notifyAdProviderPriority(adPriorityListener, activity, false);
            (new Thread() {
                public final void run() {
                    // a generated UDID changes the request, so the grid is downloaded once more
                    if (downloadGrid(callbacks, adPriorityListener, adProviderHolder, taskHandler, gridListener, activity, gridData, reload)) {
                        // The second call reuses the same gridData and its return value is
                        // ignored, so at most two downloads happen per start.
                        downloadGrid(callbacks, adPriorityListener, adProviderHolder, taskHandler, gridListener, activity, gridData, reload);
                    }
                    boolean result = false;
                    // The loop runs once unconditionally and then retries while the sync fails: i
                    // goes 0, 1, 2, 3, so there are at most four attempts, and a success on
                    // attempt two stops it with result true.
                    for (int i = 0; i == 0 || !result && i <= 3; ++i) {
                        result = VideoGalleryManager.syncVideoGallery(videoGalleryManager.activity, false);
                    }
                    // The gallery is refreshed only after a successful sync, again with up to four
                    // attempts, and the listener is called on the UI thread only when both steps
                    // succeeded.
                    if (result) {
                        result = false;
                        for (int i = 0; i == 0 || !result && i <= 3; ++i) {
                            result = videoGalleryManager.refresh(false);
                        }
                        if (result && videoGalleryListener != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoGalleryListener.onVideoGalleryReady();
                                }
                            });
                        }
                    }
                }
            }).start();
        } catch (IOException e) {
            // stored grid data could not be read
        }
    }

    /**
     * Downloads the grid and stores its values in shared preferences.
     *
     * @param callbacks
     * @param adPriorityListener
     * @param adProviderHolder
     * @param taskHandler
     * @param gridListener
     * @param activity
     * @param ia stored grid data used to build the installed apps parameter
     * @param isAutoReloadRefresh passed to the grid URL and to the grid listener
     * @return true if the grid contained a generated UDID
     */
    public static boolean downloadGrid(GridOverlay callbacks, AdPriorityListener adPriorityListener, AdProviderHolder adProviderHolder, GridController taskHandler, GridListener gridListener, Activity activity, String ia, boolean isAutoReloadRefresh) {
        // Runs on the calling thread and blocks on network and file I/O, so callers keep it off
        // the UI thread as startGridDownload does. The flag is set first so isDownloading reports
        // true for the whole run; the finally block clears it.
        gridInProgress = true;
        if (gridListener != null) gridListener.onGridStart();

        // Image URLs to warm the image cache once the grid is stored; at most the one grid button
        // icon is added below.
        List<String> preloadImgs = new LinkedList<String>();

        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // The body is form encoded: ia carries installed-app data derived from the stored grid as
        // ThreadUtil returns it, and the am value is URL encoded with the platform default
        // charset.
        String postBody = "ia=" + ThreadUtil.getInstalledApps(activity, ia);
        String am = "am=" + URLEncoder.encode(ThreadUtil.getAmValue(activity));
        postBody = postBody + "&" + am;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Builds whose version name ends in -devel send timestamp 0 to buildUrl and, in the news
        // block, replace the stored news even when its timestamp is not newer.
        boolean devel = FunNetworks.getAppVersion().endsWith("-devel");
        long timestamp = !devel ? prefs.getLong("timestamp", 0) : 0;

        boolean useApps2 = FunNetworks.isApps2Enabled(activity);
        // Connectivity is sampled before the request, so a failure report can say whether the
        // device was online when the download began.
        boolean wasOnline = ThreadUtil.isOnline(activity);
        JSONObject obj = null;
        StringBuilder log = new StringBuilder();
        try {
            long lastGridDownload = prefs.getLong("lastGridDownload", 0);
            // lastGridDownload is 0 before the first successful download; it is rewritten near the
            // end only after the response has been parsed.
            String url = FunNetworks.buildUrl(lastGridDownload, timestamp, useApps2, activity, isAutoReloadRefresh, false);

            try {
                obj = HttpHelper.requestJson(url, postBody, false, FunNetworks.getClientId(), log, false);
                // With apps2 in use, a separate thread asks the check URL which variant to use; a
                // reply of exactly v1 turns apps2 off for later downloads, while this download
                // keeps its result. Errors on that thread are only printed.
                if (useApps2) {
                    (new Thread() {
                        public void run() {
                            try {
                                String grid2Url = FunNetworks.getApps2CheckUrl(activity);
                                String result = HttpHelper.requestText(grid2Url, null, false, FunNetworks.getClientId());
                                if (result.equals("v1")) {
                                    FunNetworks.setApps2Enabled(activity, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                // With apps2 already enabled there is no fallback: the exception goes to the outer
                // catch and obj stays null. Otherwise the request is retried once with apps2, and
                // on success apps2 stays enabled for later calls and for host resolution below.
                if (useApps2) {
                    throw e;
                }
                // second attempt with explicit useApps2=true
                String urlStr = FunNetworks.buildUrl(lastGridDownload, timestamp, true, activity, isAutoReloadRefresh, false);
                obj = HttpHelper.requestJson(urlStr, postBody, false, FunNetworks.getClientId(), log, false);
                FunNetworks.setApps2Enabled(activity, true);
                useApps2 = true;
            }
            // These writes are only staged in the editor; they reach storage when the commit
            // further down runs.
            prefsEditor.putBoolean("utHold", false);
            prefsEditor.putLong("ut", 0);
        } catch (Exception e) {
            // Reached when every attempt failed; staged like the writes above.
            prefsEditor.putBoolean("utHold", true);
        }

        JSONArray appGroups;
        JSONArray appItems;
        JSONObject appItem;
        // Collects the ids of grid apps installed on this device, comma separated after the
        // prefix; iaChanged records any disagreement with the server's ia flag.
        String iaReport = "ia=";
        boolean iaChanged = false;
        // Becomes the return value; only a generatedUdid field in the response sets it.
        boolean resourcesUpdated = false;
        try {
            // A null response is reported when the activity can report, then turned into an
            // exception so control jumps to the catch and finally blocks and nothing staged is
            // committed.
            if (obj == null) {
                if (activity instanceof SoftNewsManager.ReportingHost) {
                    ((SoftNewsManager.ReportingHost) activity).getReportingApi().reportGridFailure(wasOnline, log);
                }
                throw new Exception("Grid could not be downloaded from GAE!");
            }

            // Direct keys are stored as strings under their own names and left in place when the
            // response lacks them.
            for (String preferenceKey : directPrefKeys) {
                putJsonValue(prefsEditor, useApps2, obj, preferenceKey, preferenceKey, false);
            }

            // pnp is stored the same way, but with its host resolved according to useApps2.
            for (String preferenceKey : pnpPrefKeys) {
                putJsonValue(prefsEditor, useApps2, obj, preferenceKey, preferenceKey, true);
            }

            // For user keys and URL keys a missing field removes the stored preference, so the
            // server clears them by omitting them. Values go in with putString, so they come back
            // only through getString.
            for (String preferenceKey : userPrefKeys) {
                syncJsonPref(prefs, prefsEditor, useApps2, obj, preferenceKey);
            }

            for (String preferenceKey : urlPrefKeys) {
                syncJsonUrlPref(prefs, prefsEditor, useApps2, obj, preferenceKey, true);
            }

            // The update URL is keyed by version code, e.g. updateUrl412 for code 412, so a URL
            // sent to one version is not returned by popUpdateUrl after an upgrade.
            syncJsonPrefAs(prefs, prefsEditor, useApps2, obj, "updateUrl", "updateUrl" + ThreadUtil.getVersionCode(activity), true);

            // The three update fields are stored together or not at all; if any one is missing,
            // all three stored values are removed.
            if (obj.has("updateTitle") && obj.has("updateAction") && obj.has("updateIcon")) {
                prefsEditor.putString("updateTitle", obj.getString("updateTitle"));
                prefsEditor.putString("updateAction", obj.getString("updateAction"));
                prefsEditor.putString("updateIcon", obj.getString("updateIcon"));
            } else {
                if (prefs.contains("updateTitle")) prefsEditor.remove("updateTitle");
                if (prefs.contains("updateAction")) prefsEditor.remove("updateAction");
                if (prefs.contains("updateIcon")) prefsEditor.remove("updateIcon");
            }

            // Analytics keys live in a nested ga object; without it all three stored keys are
            // cleared.
            if (obj.has("ga")) {
                JSONObject gaData = obj.getJSONObject("ga");
                syncJsonPref(prefs, prefsEditor, useApps2, gaData, "sampled");
                syncJsonPref(prefs, prefsEditor, useApps2, gaData, "trackAll");
                syncJsonPref(prefs, prefsEditor, useApps2, gaData, "experimentId");
            } else {
                if (prefs.contains("sampled")) prefsEditor.remove("sampled");
                if (prefs.contains("trackAll")) prefsEditor.remove("trackAll");
                if (prefs.contains("experimentId")) prefsEditor.remove("experimentId");
            }

            if (obj.has("news")) {
                JSONObject news = obj.getJSONObject("news");
                // News replaces the stored copy only when its timestamp is newer, e.g. stored 100
                // and incoming 120 passes while 120 against 120 does not; devel builds always
                // pass. Accepting resets shown to false and records when the news arrived.
                if (prefs.getLong("timestamp", 0) < news.getLong("timestamp") || devel) {
                    syncJsonUrlPref(prefs, prefsEditor, useApps2, news, "fullScreenNewsHtmlUrl", true);
                    syncJsonUrlPref(prefs, prefsEditor, useApps2, news, "newsId", true);
                    syncJsonUrlPref(prefs, prefsEditor, useApps2, news, "closeUrl", true);
                    syncJsonPref(prefs, prefsEditor, useApps2, news, "appId");
                    syncJsonUrlPref(prefs, prefsEditor, useApps2, news, "url", true);
                    try {
                        // A missing requiredConnectivity makes getString throw, and none is stored
                        // instead.
                        prefsEditor.putString("requiredConnectivity", news.getString("requiredConnectivity"));
                    } catch (Exception e) {
                        prefsEditor.putString("requiredConnectivity", "none");
                    }
                    prefsEditor.putLong("timestamp", news.getLong("timestamp"));
                    prefsEditor.putBoolean("shown", false);
                    prefsEditor.putLong("newsDownloaded", System.currentTimeMillis());
                }

            }

            // Round-tripping through text gives an independent copy of appGroups; the same text is
            // later written to the gridData file that the next download and getGrid read.
            String appGroupsJson = HttpHelper.getJsonArray(obj, "appGroups").toString();
            appGroups = new JSONArray(appGroupsJson);
            String buttonIconUrl = null;
            // Each group and each item has its own try, so one malformed entry is skipped without
            // losing the rest.
            for (int j = 0; j < appGroups.length(); j++) {
                try {
                    appItems = HttpHelper.getJsonArray(appGroups.getJSONObject(j), "appGroupItems");
                    for (int i = 0; i < appItems.length(); i++) {
                        try {
                            appItem = appItems.getJSONObject(i);
                            String friendId = appItem.getString("friendId");
                            // The icon comes from this app's own entry when present, otherwise
                            // from the first item seen; 60.png in the URL is swapped for the size
                            // resource, e.g. a size of 120 turns an ending of 60.png into 120.png.
                            if (activity.getPackageName().equals(friendId)) {
                                buttonIconUrl = FunNetworks.resolveHost(appItem.getString("gridButtonUrl").replace("60.png", activity.getString(AppResources.String.grid_button_size) + ".png"), useApps2);
                            } else if (buttonIconUrl == null) {
                                buttonIconUrl = FunNetworks.resolveHost(appItem.getString("gridButtonUrl").replace("60.png", activity.getString(AppResources.String.grid_button_size) + ".png"), useApps2);
                            }
                            // report when the installed state known to the server differs from the device
                            if (ThreadUtil.isAppInstalled(activity, friendId)) {
                                // Installed ids get a trailing comma, e.g. ia=a,b, for two apps;
                                // the last comma is trimmed when the report is sent.
                                iaReport = iaReport + friendId + ",";
                                // The server's ia is 1 for installed and 0 for not installed; an
                                // installed app with anything but 1, or a missing app with
                                // anything but 0, sets iaChanged. Items without ia never set it.
                                if (appItem.has("ia") && !appItem.getString("ia").equals("1")) {
                                    iaChanged = true;
                                }
                            } else if (appItem.has("ia") && !appItem.getString("ia").equals("0")) {
                                iaChanged = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (buttonIconUrl != null) {
                if (buttonIconUrl.equals("http://")) {
                    preloadImgs.clear();
                }
                preloadImgs.add(buttonIconUrl);
            }

            // adProviderPriority and videoAdProviders keep their old value when absent, unlike
            // most keys here; the finally block hands the stored values to the listeners.
            if (obj.has("adProviderPriority")) {
                prefsEditor.putString("adProviderPriority", HttpHelper.getJsonArray(obj, "adProviderPriority").toString());
            }
            if (obj.has("videoAdProviders")) {
                prefsEditor.putString("videoAdProviders", HttpHelper.getJsonArray(obj, "videoAdProviders").toString());
            }
            if (obj.has("useAppCircle")) {
                prefsEditor.putBoolean("useAppCircle", obj.getBoolean("useAppCircle"));
            } else if (prefs.contains("useAppCircle")) {
                prefsEditor.remove("useAppCircle");
            }

            // The packs text is stored with a salted hash of itself, which isCacheValid recomputes
            // to detect a stored value that no longer matches.
            if (obj.has("iapuPacks")) {
                String iapuPacks = HttpHelper.getJsonArray(obj, "iapuPacks").toString();
                String iapuPacksH = ThreadUtil.hash(iapuPacks + ThreadUtil.getHashSalt(activity, false));
                prefsEditor.putString("iapuPacks", iapuPacks);
                prefsEditor.putString("iapuPacksH", iapuPacksH);
            } else if (prefs.contains("iapuPacks")) {
                prefsEditor.remove("iapuPacks");
            }

            try {
                if (obj.has("songsStores")) {
                    prefsEditor.putString("songsStores", HttpHelper.getJsonArray(obj, "songsStores").toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Store inventory has its own try: dlBaseUrl and addOnNumberLimit are required, and if
            // either is missing the rest of this block is skipped while the grid still commits.
            // The add-on list goes to files, with its hash beside it.
            try {
                if (obj.has("storeInventory")) {
                    JSONObject storeInv = obj.getJSONObject("storeInventory");

                    prefsEditor.putString("dlBaseUrl", storeInv.getString("dlBaseUrl"));
                    prefsEditor.putInt("addonLimit", storeInv.getInt("addOnNumberLimit"));

                    if (storeInv.has("withdrawnAddOnIds")) {
                        prefsEditor.putString("addonWithdrawnList", HttpHelper.getJsonArray(storeInv, "withdrawnAddOnIds").toString());
                    }
                    if (storeInv.has("additionalBackgrounds")) {
                        prefsEditor.putString("additionalBackgrounds", HttpHelper.getJsonArray(storeInv, "additionalBackgrounds").toString());
                    }

                    if (storeInv.has("balanceAndStock")) {
                        prefsEditor.putString("balanceAndStock", storeInv.getJSONObject("balanceAndStock").toString());
                    }

                    if (storeInv.has("categories")) {
                        prefsEditor.putString("grid.addOnCategoryList", HttpHelper.getJsonArray(storeInv, "categories").toString());
                    }

                    if (storeInv.has("addOns")) {
                        String addOnList = HttpHelper.getJsonArray(storeInv, "addOns").toString();
                        String addOnListH = ThreadUtil.hash(addOnList + ThreadUtil.getHashSalt(activity, false));

                        ThreadUtil.writeFile(activity, "grid.addOnList", addOnList);
                        ThreadUtil.writeFile(activity, "grid.addOnListH", addOnListH);
                    }

                    if (storeInv.has("showCategories")) {
                        prefsEditor.putBoolean("storeInventory.showCategories", storeInv.getBoolean("showCategories"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each list in ext is stored as array text and removed when absent; without ext at
            // all, values stored from it earlier stay as they are.
            if (obj.has("ext")) {
                JSONObject ext = obj.getJSONObject("ext");
                syncJsonUrlPref(prefs, prefsEditor, useApps2, ext, "infoBuyUrl", true);

                if (ext.has("promoVideos")) {
                    prefsEditor.putString("promoVideos", HttpHelper.getJsonArray(ext, "promoVideos").toString());
                } else if (prefs.contains("promoVideos")) {
                    prefsEditor.remove("promoVideos");
                }

                if (ext.has("externalGames")) {
                    prefsEditor.putString("externalGames", HttpHelper.getJsonArray(ext, "externalGames").toString());
                } else if (prefs.contains("externalGames")) {
                    prefsEditor.remove("externalGames");
                }

                if (ext.has("puzzlesPacks")) {
                    prefsEditor.putString("puzzlesPacks", HttpHelper.getJsonArray(ext, "puzzlesPacks").toString());
                } else if (prefs.contains("puzzlesPacks")) {
                    prefsEditor.remove("puzzlesPacks");
                }

                if (ext.has("bundleSpecialOffers")) {
                    prefsEditor.putString("bundleSpecialOffers", HttpHelper.getJsonArray(ext, "bundleSpecialOffers").toString());
                } else if (prefs.contains("bundleSpecialOffers")) {
                    prefsEditor.remove("bundleSpecialOffers");
                }

                if (ext.has("climberPrices")) {
                    prefsEditor.putString("climberPrices", HttpHelper.getJsonArray(ext, "climberPrices").toString());
                } else if (prefs.contains("climberPrices")) {
                    prefsEditor.remove("climberPrices");
                }

                if (ext.has("packsOnSale")) {
                    prefsEditor.putString("packsOnSale", HttpHelper.getJsonArray(ext, "packsOnSale").toString());
                } else if (prefs.contains("packsOnSale")) {
                    prefsEditor.remove("packsOnSale");
                }

                if (ext.has("bundleOffers")) {
                    prefsEditor.putString("bundleOffers", HttpHelper.getJsonArray(ext, "bundleOffers").toString());
                } else if (prefs.contains("bundleOffers")) {
                    prefsEditor.remove("bundleOffers");
                }

                if (ext.has("specialOffers")) {
                    prefsEditor.putString("specialOffers", HttpHelper.getJsonArray(ext, "specialOffers").toString());
                } else if (prefs.contains("specialOffers")) {
                    prefsEditor.remove("specialOffers");
                }

                if (ext.has("jigtyUrl")) {
                    prefsEditor.putString("jigtyUrl", HttpHelper.getJsonArray(ext, "jigtyUrl").toString());
                } else if (prefs.contains("jigtyUrl")) {
                    prefsEditor.remove("jigtyUrl");
                }

                syncJsonUrlPref(prefs, prefsEditor, useApps2, ext, "puzzlesDownloadBaseUrl", true);
            }

            if (obj.has("rewardTargetGames")) {
                prefsEditor.putString("rewardTargetGames", HttpHelper.getJsonArray(obj, "rewardTargetGames").toString());
            } else if (prefs.contains("rewardTargetGames")) {
                prefsEditor.remove("rewardTargetGames");
            }
            // sharingPromoText is what getPromoText parses; it is replaced when present and kept
            // otherwise.
            if (obj.has("sharingPromoText")) {
                prefsEditor.putString("sharingPromoText", HttpHelper.getJsonArray(obj, "sharingPromoText").toString());
            }
            // Written directly rather than staged, so this file is updated even if a later step
            // throws before the commit.
            ThreadUtil.writeFile(activity, "gridData", appGroupsJson);

            prefsEditor.putInt("gridDataVersion", ThreadUtil.getVersionCode(activity));

            prefsEditor.putBoolean("lastConnectivityWasWifi", ThreadUtil.isWifiConnected(activity));

            // Marks a parsed download; the next request passes it to buildUrl.
            prefsEditor.putLong("lastGridDownload", System.currentTimeMillis());

            // video gallery
            if (obj.has("videoLists")) {
                try {
                    // The lists are kept as text in a file with their time in prefs_vgTs; a failed
                    // write drops both but does not stop the grid.
                    ThreadUtil.writeFile(activity, "videoLists", obj.getString("videoLists"));
                    prefsEditor.putLong("prefs_vgTs", System.currentTimeMillis());

                } catch (IOException ignored) {

                }
            }

            if (obj.has("androidImageShare")) {
                prefsEditor.putString("androidImageShare", obj.getString("androidImageShare"));
            } else if (prefs.contains("androidImageShare")) {
                prefsEditor.remove("androidImageShare");
            }

            if (obj.has("androidVideoShare")) {
                prefsEditor.putString("androidVideoShare", obj.getString("androidVideoShare"));
            } else if (prefs.contains("androidVideoShare")) {
                prefsEditor.remove("androidVideoShare");
            }

            if (obj.has("androidVideoSend")) {
                prefsEditor.putString("androidVideoSend", obj.getString("androidVideoSend"));
            } else if (prefs.contains("androidVideoSend")) {
                prefsEditor.remove("androidVideoSend");
            }

            if (obj.has("androidLinkShare")) {
                prefsEditor.putString("androidLinkShare", obj.getString("androidLinkShare"));
            } else if (prefs.contains("androidLinkShare")) {
                prefsEditor.remove("androidLinkShare");
            }

            if (obj.has("androidInviteShare")) {
                prefsEditor.putString("androidInviteShare", obj.getString("androidInviteShare"));
            } else if (prefs.contains("androidInviteShare")) {
                prefsEditor.remove("androidInviteShare");
            }

            if (obj.has("tissueBackgroundUrl")) {
                prefsEditor.putString("tissueBackgroundUrl", obj.getString("tissueBackgroundUrl"));
            } else if (prefs.contains("tissueBackgroundUrl")) {
                prefsEditor.remove("tissueBackgroundUrl");
            }

            if (obj.has("infoShopUrl")) {
                prefsEditor.putString("infoShopUrl", obj.getString("infoShopUrl"));
            }
            if (obj.has("infoWebsiteUrl")) {
                prefsEditor.putString("infoWebsiteUrl", obj.getString("infoWebsiteUrl"));
            }

            if (obj.has("ageScreen")) {
                prefsEditor.putBoolean("ageScreen", obj.getBoolean("ageScreen"));
            }

            if (obj.has("asrEnabled")) {
                prefsEditor.putBoolean("asrEnabled", obj.getBoolean("asrEnabled"));
            }
            if (obj.has("adsAgeGateOptIn")) {
                prefsEditor.putBoolean("adsAgeGateOptIn", obj.getBoolean("adsAgeGateOptIn"));
            }

            // The full response is kept in a file; any older copy in preferences is removed in the
            // same commit.
            if (prefs.contains("jsonResponse")) prefsEditor.remove("jsonResponse");
            ThreadUtil.writeFile(activity, "jsonResponse", obj.toString());
            // The single commit point for everything staged since the start; commit writes
            // synchronously on this background thread.
            prefsEditor.commit();

            // The new video lists and in-app packs are read again by the gallery store and the
            // exchange rates.
            if (obj.has("videoLists")) {
                // Posted only after the commit, so the gallery store's handler and the exchange
                // rates on the UI thread read the file and preference just written.
                VideoGalleryStore store = VideoGalleryStore.getInstance();
                store.handler.post(new VideoGalleryStore.VideoListsLoader(store, activity));
            }
            if (obj.has("iapuPacks") && TalkingFriendsApplication.getMainProxy() != null) {
                final MainProxy proxy = TalkingFriendsApplication.getMainProxy();
                proxy.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (proxy.exchangeRates != null) {
                            proxy.exchangeRates.load();
                        }
                    }
                });
            }

            // A server-generated UDID discards the cached id, deletes the .uid and .udid files
            // under Android on external storage, then registers the newly computed id; returning
            // true makes startGridDownload download again with it.
            if (obj.has("generatedUdid")) {
                ThreadUtil.resetUdid();
                if (ThreadUtil.isExternalStorageAvailable()) {
                    File tempFile = new File(Environment.getExternalStorageDirectory(), "Android");
                    File deviceUniqueIdFile = new File(tempFile, ".uid");
                    File uniqueIdFile = new File(tempFile, ".udid");
                    deviceUniqueIdFile.delete();
                    uniqueIdFile.delete();
                }
                FunNetworks.setDeviceId(ThreadUtil.getUdid(activity));

                resourcesUpdated = true;
            }

            // Wheel rewards go to a separate preferences file with its own commit, and only when
            // both values are present.
            if (obj.has("wheelRewardNormal") && obj.has("wheelRewardPush")) {
                SharedPreferences.Editor wheelPrefsEditor = activity.getSharedPreferences("prefs_wheel", Context.MODE_PRIVATE).edit();
                wheelPrefsEditor.putString("wheelRewardNormal", obj.getString("wheelRewardNormal"));
                wheelPrefsEditor.putString("wheelRewardPush", obj.getString("wheelRewardPush"));
                wheelPrefsEditor.commit();
            }

            // Cleared before listeners run, so a listener that checks isDownloading already sees
            // false.
            gridInProgress = false;

            if (gridListener != null) {
                // optBoolean gives false when firstInstall is missing or not a boolean.
                final boolean firstInstall = obj.optBoolean("firstInstall");
                if (activity instanceof Activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gridListener.onGridFinished(firstInstall, isAutoReloadRefresh);
                        }
                    });
                }
            }

            //preload images
            for (String imgurl : preloadImgs) {
                // An image missing from the cache is fetched, with one more try if the first fetch
                // returns null.
                if (ThreadUtil.getCachedImage(activity, new URL(imgurl)) == null) {
                    if (ThreadUtil.fetchImage(activity, new URL(imgurl)) == null) {
                        ThreadUtil.fetchImage(activity, new URL(imgurl));
                    }
                }
            }

            if (activity instanceof Activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyGridReady(callbacks);
                    }
                });
            }
        } catch (Exception e) {
            // grid data could not be stored
        } finally {
            // Runs after success or failure: the flag is cleared, the controller is told the
            // attempt ended, and both ad listeners are notified from what is now stored, with
            // runOnUiThread true.
            gridInProgress = false;
            if (taskHandler != null) taskHandler.onGridDownloaded();

            notifyAdProviderPriority(adPriorityListener, activity, true);
            notifyVideoAdProviders(adProviderHolder, activity, true);
        }


        // Runs after the finally block; on failure iaChanged is still false. The trailing comma is
        // dropped, e.g. ia=a,b, becomes ia=a,b, the URL gets a,b and the body the full ia=a,b. A
        // failed report is only printed.
        if (iaChanged) {
            if (!iaReport.equals("ia=")) {
                iaReport = iaReport.substring(0, iaReport.length() - 1);
            }

            try {
                String reportIaUrl = FunNetworks.buildIaReportUrl(useApps2, iaReport.substring(3));
                HttpHelper.requestText(reportIaUrl, iaReport, false, FunNetworks.getClientId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // True only when the response had generatedUdid and every step up to that point succeeded.
        return resourcesUpdated;

    }

    /**
     * Check in JSON if the key is included, if it is, get value from the key and call editor.putString().
     *
     * @param editor
     * @param useApps2
     * @param currentObj
     * @param key
     * @param preferenceKey
     * @param resolveHost
     * @return True if the key was found and stored
     */
    private static boolean putJsonValue(SharedPreferences.Editor editor, boolean useApps2, JSONObject currentObj, String key, String preferenceKey, boolean resolveHost) {
        // If getString throws JSONException for a present key, the key counts as not stored, so
        // syncJsonPrefAs then removes the old preference.
        boolean stored = false;

        boolean has = currentObj.has(key);
        try {
            if (has) {
                String value = currentObj.getString(key);
                if (resolveHost)
                    //resolve Host from key string
                    value = FunNetworks.resolveHost(value, useApps2);
                editor.putString(preferenceKey, value);
                stored = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stored;
    }

    /**
     * Same key in JSON and preferences, value stored as is without host resolution.
     */
    private static void syncJsonPref(SharedPreferences prefs, SharedPreferences.Editor editor, boolean useApps2, JSONObject currentObj, String key) {
        syncJsonPrefAs(prefs, editor, useApps2, currentObj, key, key, false);
    }

    /**
     * Same key in both places; the value is stored with its host resolved.
     */
    private static void syncJsonUrlPref(SharedPreferences prefs, SharedPreferences.Editor editor, boolean useApps2, JSONObject currentObj, String key, boolean resolveHost) {
        syncJsonPrefAs(prefs, editor, useApps2, currentObj, key, key, true);
    }

    /**
     * Puts the value when present; when it is absent or unreadable, an existing preference is
     * removed so no value from an older grid lingers.
     */
    private static void syncJsonPrefAs(SharedPreferences prefs, SharedPreferences.Editor editor, boolean useApps2, JSONObject currentObj, String key, String preferenceKey, boolean resolveHost) {
        boolean has = putJsonValue(editor, useApps2, currentObj, key, preferenceKey, resolveHost);
        if (!has && prefs.contains(preferenceKey)) {
            editor.remove(preferenceKey);
        }
    }


    public static boolean markGridShown(Context context, boolean isFirstTime) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The current time goes in with a synchronous commit.
        prefsEditor.putLong("gridShownTimestamp", System.currentTimeMillis());
        prefsEditor.commit();
        return false;
    }

    /**
     * Check the validity of current Grid. Returns false if it does not have proper value in "iapuPacks" and "grid.addOnList" key of sharedPrefs, true otherwise.
     *
     * @return boolean, false if the current Grid is invalid.
     */
    public final boolean isCacheValid() {
        // Each check applies only when its data exists: absent packs, or an unreadable add-on
        // file, pass. Stored data whose hash is missing or differs from the text plus salt hashed
        // as in downloadGrid marks the cache invalid.
        boolean valid = true;
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        String iapuPacks = prefs.getString("iapuPacks", null);
        String iapuPacksH = prefs.getString("iapuPacksH", null);

        if (iapuPacks != null) {
            String calculatedH = ThreadUtil.hash(iapuPacks + ThreadUtil.getHashSalt(activity, false));
            if (iapuPacksH == null || !calculatedH.equals(iapuPacksH)) {
                valid = false;
            }
        }

        String addOnList = null;
        String addOnListH = null;
        try {
            addOnList = ThreadUtil.readFile(activity, "grid.addOnList");
            addOnListH = ThreadUtil.readFile(activity, "grid.addOnListH");
        } catch (IOException e) {
            // add-on list could not be read
        }

        if (addOnList != null) {
            String calculatedH = ThreadUtil.hash(addOnList + ThreadUtil.getHashSalt(activity, false));
            if (addOnListH == null || !calculatedH.equals(addOnListH)) {
                valid = false;
            }
        }

        return valid;
    }


    public final GridController getTaskHandler() {
        return taskHandler;
    }

    /**
     * A static flag, so it reflects a download run by any loader instance.
     */
    public static boolean isDownloading() {
        return gridInProgress;
    }

    /**
     * Reads the update URL for the running version; with pop true it is removed and committed, so
     * a second call returns null.
     */
    public final String popUpdateUrl(boolean pop) {
        Context context = activity;
        String key = "updateUrl" + ThreadUtil.getVersionCode(context);
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String indexUpdateUrl = prefs.getString(key, null);

        if (pop) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefs.contains(key)) {
                prefsEditor.remove(key);
            }
            prefsEditor.commit();
        }

        return indexUpdateUrl;
    }

    public static String getUpdateTitle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("updateTitle", null);
    }

    public static String getUpdateAction(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("updateAction", null);
    }

    public static String getUpdateIcon(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("updateIcon", null);
    }

    public static String getGridHtmlUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("gridHtmlUrl", null);
    }

    public static String getButtonShopUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("buttonShopUrl", null);
    }

    /**
     * The stored grid data (the appGroups of the last download), or null when no grid was loaded.
     */
    public static String getGrid(Context context) {
        try {
            return ThreadUtil.readFile(context, "gridData");
        } catch (IOException e) {
            return null;
        }
    }

    public static String promoText(Activity activity, String group, String pid, Object... param) {
        return getPromoText(activity, group, pid, param);
    }

    /*
     * Utility methods
     */
    public static String getPromoText(Activity activity, String group, String pid, Object... param) {

        // A single space is returned when nothing matches or anything throws, e.g. when no
        // sharingPromoText is stored, parsing fails and the catch keeps the space.
        String promoStr = " "; //empty(blank)
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        try {
            JSONArray promoGroups = new JSONArray(prefs.getString("sharingPromoText", null));
            //1. check for the given param set
            JSONObject groupForName = HttpHelper.findJsonObject(promoGroups, "name", group);
            if (groupForName != null) {
                JSONArray lists = HttpHelper.getJsonArray(groupForName, "list");
                JSONObject promoForId = HttpHelper.findJsonObject(lists, "id", pid);
                if (promoForId != null) {
                    String text = promoForId.getString("text");
                    // Placeholders are counted by splitting on %s with limit -1, so trailing ones
                    // count: Hi %s and %s gives 3 parts, so 2, and only exactly 2 params format
                    // it. Text with %s but no params is returned raw.
                    if (text.contains("%s") && param != null && param.length != 0) {
                        if (param != null
                                && param.length > 0
                                && text.split("%s", -1).length - 1 == param.length) {
                            promoStr = String.format(text, param);
                        }
                    } else {
                        promoStr = text;
                    }
                } else
                    // exception for Random Promo List
                    if (!pid.equals("default")) {
                        // A missing id within a found group is remembered, then looked up again as
                        // default in the same group.
                        currentPromoGroup = pid;                        // save current Random Promo List group
                        promoStr = getPromoText(activity, group, "default", param);
                    } else
                        // replace the promo group non-default one to a default to be able to select proper randomly chosen promo in Random Promo List
                        if (!currentPromoGroup.equals("default") && !group.equals("default")) {
                            promoStr = getPromoText(activity, "default", currentPromoGroup, param);
                        }
            }
            // 2. if not found, try use "default" set
            else if (!group.equals("default")) {
                // An unknown group falls back to the default group with the same id; if default
                // itself is missing, the blank is returned, which ends the recursion.
                promoStr = getPromoText(activity, "default", pid, param);
            }
        } catch (Exception e) {
        }
        return promoStr;
    }

    /*
     * Grid listener.
     */
    public interface GridListener {

        /**
         * Called directly on the downloading thread when downloadGrid begins.
         */
        void onGridStart();

        /**
         * Posted to the UI thread after a successful commit only; a failed download calls
         * onGridStart without this.
         */
        void onGridFinished(boolean firstInstall, boolean isAutoReloadRefresh);
    }

    /**
     * Receives the stored adProviderPriority text, or null, from notifyAdProviderPriority.
     */
    public interface AdPriorityListener {

        void onAdProvidersReceived(String adProviderPriority, boolean runOnUiThread);
    }

    /**
     * Passed to downloadGrid and notifyVideoAdProviders; it declares no methods.
     */
    public interface AdProviderHolder {

    }

    public interface VideoGalleryListener {

        /**
         * Called on the UI thread from startGridDownload after a successful gallery sync and
         * refresh.
         */
        void onVideoGalleryReady();

    }

    public interface PreloadCallback {

        void onPreloadDone();

    }
}
