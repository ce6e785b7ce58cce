/*
 * Keeps the app's network identity as static state (app name, version, device id, base URLs,
 * feature flags) and builds backend request URLs from it, with query strings describing the
 * device, locale and app state. Callers fill the state through the setters before building URLs:
 * setAppName comes first because getDevelFile names its file after appName, and the builders read
 * appVersion, deviceId and baseUrl. A host is picked in a fixed order. A .devel file on external
 * storage moves requests to the beta host, the "apps2" preference or a develMode flag moves them
 * to the apps2 host, and a backend setting, when present, replaces any known host. initDeviceInfo
 * caches screen sides once and refreshes Play store availability, CPU data and the advertising id
 * on each URL build.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.ffmpeg.JFFMPEGJNI;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppView;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingpierre.R;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.PayloadEncoder;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.misc.MiscJNI;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class FunNetworks {

    public static final String TAG = FunNetworks.class.getName();

    private static String clientId;
    private static String deviceId;
    private static boolean useUid;
    private static String appVersion;
    private static String baseUrl;
    private static String extraId;
    private static String appsUrl;
    private static String appName;
    private static String adId;
    /**
     * Filled once by initDeviceInfo; while it is null, the screen sides have not been read yet.
     */
    private static DisplayMetrics displayMetrics;
    /**
     * Orientation-independent sides, so a portrait and a landscape device of the same panel report
     * the same w and h.
     */
    private static int shortSide;
    private static int longSide;
    /**
     * Recomputed on every initDeviceInfo call, not cached like the display metrics.
     */
    private static boolean hasGooglePlay;

    /**
     * Each name forms a preference key "toy"+name that buildToyParams reports when present.
     */
    public static final String[] toyNames = new String[] { "Tom", "Angela", "Ginger" };

    /**
     * Sent as vsg only when VideoGalleryManager reports no support.
     */
    private static boolean vsg = false;
    private static boolean iapUsed = false;
    private static boolean cmEnabled = false;
    private static boolean adOffers = false;
    /**
     * While null the fcam parameter is left out of the query.
     */
    private static Boolean frontCamera = null;

    /**
     * Stays -1 until a native CPU query succeeds. Since -1 has every bit set, cpuFeatures & 1
     * reports 1 before any query or when both queries fail.
     */
    private static int cpuFamily = -1;
    private static int cpuFeatures = -1;

    private static Observer observer;
    private static Listener listener;
    private static boolean flurryEnabled = true;

    /**
     * Where the game's backend is reached instead of its own hosts ("http://host:port", no
     * trailing slash), or null to use the hosts as written. Read by loadBackendUrl from the
     * "backendUrl" entry of the "prefs" file, else from the string resource backend_url.
     */
    private static String backendUrl;

    /**
     * The backend hosts that backendUrl stands for.
     */
    private static final String[] backendHosts = { "apps.backend.example", "apps2.backend.example", "be.backend.example",
            "events.example", "api.example", "apps.company.example" };

    public static class JSONResponse implements NonObfuscatable {
        public String clientCountryCode;
    }

    public interface Observer {
    };

    public interface Listener {
        public void onMessage(String message);
    }

    public static void reset() {
    }
    
    public static String getAppName() {
        return appName;
    }

    /**
     * Its presence switches URLs to the beta host in setBaseUrl, getHost, resolveHost and the URL
     * builders. It is named after appName, so with no app name set the file looked for is
     * "Android/null.devel".
     */
    public static File getDevelFile() {
        return new File(Environment.getExternalStorageDirectory(), "Android/" + appName + ".devel");
    }

    /**
     * While this file exists, the HTTP timeouts are 60 s instead of 10 s.
     */
    public static File getLongTimeoutFile() {
        return new File(Environment.getExternalStorageDirectory(), "Android/" + appName + ".longtimeout");
    }

    /**
     * Reads the backend setting: the "backendUrl" entry of the "prefs" file, else the string
     * resource backend_url; an empty value keeps the hosts as written.
     */
    public static void loadBackendUrl(Context context) {
        // A stored entry wins even when empty: an empty string reaches setBackendUrl, becomes null
        // and turns redirection off instead of falling back to the resource.
        String url = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("backendUrl", null);
        if (url == null) {
            url = context.getString(R.string.backend_url);
        }
        setBackendUrl(url);
    }

    public static void setBackendUrl(String url) {
        if (url != null) {
            url = url.trim();
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
        }
        FunNetworks.backendUrl = url == null || url.length() == 0 ? null : url;
    }

    public static String getBackendUrl() {
        return backendUrl;
    }

    /**
     * Points a URL on one of the backend hosts at backendUrl, when that is set.
     */
    public static String toBackend(String url) {
        if (backendUrl == null || url == null) {
            return url;
        }
        for (String host : backendHosts) {
            url = url.replace("http://" + host, backendUrl).replace("https://" + host, backendUrl);
        }
        return url;
    }

    public static void setIapUsed(boolean iapUsed) {
        FunNetworks.iapUsed = iapUsed;
    }

    public static void setCmEnabled(boolean cmEnabled) {
        FunNetworks.cmEnabled = cmEnabled;
    }

    public static void setAppName(String appName) {
        FunNetworks.appName = appName;
    }

    public static String getClientId() {
        return clientId;
    }

    /**
     * The user agent sent with requests: the client id.
     */
    public static String getUserAgent() {
        return clientId;
    }

    public static void setClientId(String clientId) {
        FunNetworks.clientId = clientId;
    }

    public static void setDeviceId(String deviceId) {
        FunNetworks.deviceId = deviceId;
    }

    public static void enableUid(boolean enable) {
        FunNetworks.useUid = enable;
    }

    public static boolean isUseUid() {
        return FunNetworks.useUid;
    }

    public static String getDeviceId() {
        return FunNetworks.deviceId;
    }

    public static void setAppVersion(String appVersion) {
        FunNetworks.appVersion = appVersion;
    }

    public static void setExtraId(String extraId) {
        FunNetworks.extraId = extraId;
    }

    public static String getAppVersion() {
        return FunNetworks.appVersion;
    }

    public static void setBaseUrl(String baseUrl) {
        // A "-devel" in the middle is dropped and one at the end is kept, so
        // ".../Android-devel-store" becomes ".../Android-store" while ".../Android-devel" stays as
        // is.
        if (baseUrl.contains("-devel") && !baseUrl.endsWith("-devel")) {
            baseUrl = baseUrl.replace("-devel", "");
        }
        // With the devel file present, any base URL except the exact default production one is
        // moved to the beta host, and only its last path segment is kept. For example,
        // ".../v2/Android-store" becomes the beta host's "/rest/talkingFriends/v2/Android-store".
        if (!baseUrl.equals("http://apps.backend.example/rest/talkingFriends/v2/Android") && getDevelFile().exists()) {
            FunNetworks.baseUrl = "http://be.backend.example/rest/talkingFriends/v2/" + baseUrl.substring(baseUrl.lastIndexOf("/") + 1);
        } else {
            FunNetworks.baseUrl = baseUrl;
        }
    }

    public static String getBaseUrl() {
        return FunNetworks.baseUrl;
    }

    public static void setAppsUrl(String appsUrl) {
        FunNetworks.appsUrl = appsUrl;
    }

    /**
     * Returns host[:port] without a scheme, for callers that need only the authority.
     */
    public static String getHost(Context context) {
        // if we are on beta env, ignore apps2 setting - always talk to beta
        String host;
        if (getDevelFile().exists()) {
            host = "be.backend.example";
        } else {
            host = resolveHostForContext("http://apps.backend.example", context);
        }
        // The host (and port) of the backend setting, when it is set.
        host = toBackend(host.startsWith("http://") ? host : "http://" + host);
        return host.substring(host.indexOf("://") + 3);
    }

    public static String resolveHost(String url, boolean develMode) {
        // The devel check runs first, so once the primary host has been swapped out the develMode
        // replacement finds nothing: the devel file beats apps2.
        if (getDevelFile().exists()) {
            url = url.replace("apps.backend.example", "be.backend.example");
        }

        if (develMode) {
            url = url.replace("apps.backend.example", "apps2.backend.example");
        }

        return toBackend(url);
    }

    public static String resolveHostForContext(String url, Context context) {
        // Re-reads the backend setting on every call, so a changed preference takes effect without
        // a restart.
        loadBackendUrl(context);
        if (getDevelFile().exists()) {
            url = url.replace("apps.backend.example", "be.backend.example");
        }

        if (isApps2Enabled(context)) {
            url = url.replace("apps.backend.example", "apps2.backend.example");
        }

        return toBackend(url);
    }

    public static boolean isApps2Enabled(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("apps2", false);
    }

    public static void setApps2Enabled(Context context, boolean develMode) {
        // commit writes synchronously and returns only once the value is stored.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("apps2", develMode).commit();
    }

    public static boolean isVsg() {
        return vsg;
    }

    public static void enableVsg(boolean vsg) {
        FunNetworks.vsg = vsg;
    }

    public static String buildVideoGalleryUrl(Context context, boolean devel, long lastUpdateTs) {
        initDeviceInfo(context);

        // Needs setBaseUrl called first. The model is the last path segment of baseUrl, for
        // example "Android-store".
        String model = FunNetworks.baseUrl.substring(FunNetworks.baseUrl.lastIndexOf("/") + 1);

        // "Android-devel" gives devel=true and no appStore. "Android-store" gives devel=false and
        // appStore=store, the text after the last dash.
        boolean develBuild = model.contains("devel");
        boolean productionChild = model.contains("-") && !develBuild;
        String appStore = null;
        if (productionChild) {
            appStore = model.substring(model.lastIndexOf("-") + 1);
        }

        String url = "http://apps.backend.example/rest/video-gallery/v1/videos";
        // Same precedence as resolveHost: with the devel file present, the devel flag below has no
        // primary host left to replace.
        if (getDevelFile().exists()) {
            url = url.replace("apps.backend.example", "be.backend.example");
        }

        if (devel) {
            url = url.replace("apps.backend.example", "apps2.backend.example");
        }

        // jb is true when an su binary exists at either system path. cpu packs count, frequency,
        // family and the lowest feature bit, comma-separated. ssf is the screen size class, then
        // densityDpi.
        return toBackend(url) + "/?appId=" + appName +
                "&appVersion=" + URLEncoder.encode(appVersion) +
                "&lv=5.17" +
                (useUid ? "&uid=" : "&udid=") + deviceId +
                "&devel=" + develBuild +
                "&platform=android" +
                ((appStore != null) ? "&appStore=" + appStore : "") +
                "&model=" + URLEncoder.encode(Build.MODEL) +
                "&os=" + URLEncoder.encode(Build.VERSION.RELEASE) +
                "&lc=" + Locale.getDefault().getLanguage() +
                "&iapu=" + iapUsed +
                "&vgTs=" + lastUpdateTs +
                "&gplay=" + hasGooglePlay +
                "&cc=" + Locale.getDefault().getCountry() +
                "&jb=" + (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) +
                "&wifi=" + ThreadUtil.isWifiConnected(context) +
                "&cpu=" + ThreadUtil.getCpuCount() +
                "," + ThreadUtil.getCpuFrequency() +
                "," + cpuFamily +
                "," + (cpuFeatures & 1) +
                "&w=" + shortSide +
                "&h=" + longSide +
                "&cm=" + cmEnabled +
                "&ssf=" + (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) +
                "," + displayMetrics.densityDpi;
    }

    /**
     * Uses appsUrl with only the devel-file swap, never apps2, and passes zero timestamps with no
     * referral flag.
     */
    public static String buildBaseUrl(Activity activity) {
        String url = FunNetworks.appsUrl;
        if (getDevelFile().exists()) {
            url = url.replace("apps.backend.example", "be.backend.example");
        }

        return toBackend(url) + buildCommonParams(0, 0, activity, false, false);
    }

    public static String buildUrl(long lastUpdateTs, long newsTs, boolean develMode, Activity activity, boolean iaf, boolean checkVgSupport) {
        // Compression is always off here, so the compression=zip parameter is never added on this
        // path.
        return resolveHost(baseUrl, develMode) + buildCommonParams(lastUpdateTs, newsTs, activity, iaf, false);
    }

    /**
     * Asked on the apps2 host while apps2 is in use: a plain "v1" answer turns apps2 off again.
     */
    public static String getApps2CheckUrl(Activity activity) {
        // Passing develMode true points the check at the apps2 host, unless the devel file has
        // already moved the URL to the beta host.
        return resolveHost(baseUrl, true) + "/check/";
    }

    private static String buildCommonParams(long lastUpdateTs, long newsTs, Activity activity, boolean iaf, boolean compression) {
        // Must run first: w, h, ssf, cpu, gplay and aid below read the values it sets.
        initDeviceInfo(activity);
        // Defaults to 0 when no video gallery timestamp has been stored.
        long vgTs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("prefs_vgTs", 0);

        // aid is added only once an advertising id has been obtained. tzo is the raw offset in
        // seconds, without daylight saving, so UTC+1 gives 3600.
        String url = "/?appname=" + appName +
                "&model=" + URLEncoder.encode(Build.MODEL) +
                "&sdk=" + Build.VERSION.SDK +
                "&jb=" + (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) +
                "&iapu=" + iapUsed +
                "&os=" + URLEncoder.encode(Build.VERSION.RELEASE) +
                "&cc=" + Locale.getDefault().getCountry() +
                "&lc=" + Locale.getDefault().getLanguage() +
                "&v=" + URLEncoder.encode(appVersion) +
                (useUid ? "&uid=" : "&did=") + URLEncoder.encode(deviceId) +
                (adId != null ? "&aid=" + URLEncoder.encode(PayloadEncoder.encodePayload(adId)) : "") +
                "&last_update=" + lastUpdateTs +
                "&newsTs=" + newsTs +
                (!VideoGalleryManager.isSupported() ? "&vsg=" + vsg : "") +
                "&vgTs=" + vgTs +
                "&" + "o7msg=" + (ThreadUtil.isMessagingEnabled(activity) ? "1" : "0") +
                "&wifi=" + ThreadUtil.isWifiConnected(activity) +
                "&cpu=" + ThreadUtil.getCpuCount() +
                "," + ThreadUtil.getCpuFrequency() +
                "," + cpuFamily +
                "," + (cpuFeatures & 1) +
                "&lv=5.17" +
                "&tzo=" + (TimeZone.getDefault().getRawOffset() / 1000) +
                (iaf ? "&rp=true" : "") +
                "&cm=" + cmEnabled +
                "&adOffers=" + adOffers +
                buildToyParams(activity) +
                "&w=" + shortSide +
                "&h=" + longSide +
                "&ssc=" + activity.getString(AppResources.String.scaleFactor) +
                "&gplay=" + hasGooglePlay +
                "&ssf=" + (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) +
                "," + displayMetrics.densityDpi +
                (frontCamera != null ? "&fcam=" + frontCamera : "") +
                "&iape=" + activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("iape", false) +
                (compression ? "&compression=zip" : "");

        // pnd is forwarded only for referral requests whose launching intent carries that extra.
        // Each step of the chain is null-checked, so an activity started without extras skips it.
        if (iaf && (activity.getIntent() != null) && (activity.getIntent().getExtras() != null) && activity.getIntent().getExtras().containsKey("pnd")) {
            url += "&pnd=" + URLEncoder.encode(activity.getIntent().getExtras().getString("pnd"));
        }
        return url;
    }

    public static String buildIaReportUrl(boolean develMode, String udid) {
        String url = "http://apps.backend.example/rest/talkingFriends/v2/report-ia";
        if (getDevelFile().exists()) {
            url = url.replace("apps.backend.example", "be.backend.example");
        }
        // The signature hashes deviceId, the given udid and a fixed suffix, in that order.
        return resolveHost(url, develMode) + (useUid ? "/?uid=" : "/?udid=") + deviceId + "&sig=" + ThreadUtil.hash(deviceId
                + udid + "SIGNATURE_SALT_PLACEHOLDER");
    }

    public static String buildRateAppUrl(boolean develMode, int rateAppType) {
        String url = "http://apps.backend.example/rest/talkingFriends/v1/rate-app/Android";
        if (getDevelFile().exists()) {
            url = url.replace("apps.backend.example", "be.backend.example");
        }
        // stars carries the rating type as given, and devel reflects the rating dialog's debug
        // flag, not the build.
        return resolveHost(url, develMode) + "/?appId=" + appName + "&v=" + URLEncoder.encode(appVersion) + "&lv=5.17" +
                (useUid ? "&uid=" : "&udid=") + deviceId + "&stars=" + rateAppType + "&devel=" + RateThisAppView.debugMode;
    }

    private static void initDeviceInfo(Context context) {
        // Metrics come from the first context passed in and are never refreshed afterwards.
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
            // Sorting the two sides makes 1920x1080 and 1080x1920 both give short 1080 and long
            // 1920.
            if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                shortSide = displayMetrics.widthPixels;
                longSide = displayMetrics.heightPixels;
            } else {
                longSide = displayMetrics.widthPixels;
                shortSide = displayMetrics.heightPixels;
            }
        }
        Intent gpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // True when some installed activity can open the store page for this package.
        hasGooglePlay = !context.getPackageManager().queryIntentActivities(gpIntent, 0).isEmpty();
        try {
            // Catches Throwable so that a missing native library (UnsatisfiedLinkError) falls back
            // to MiscJNI. If both fail, the previous value, initially -1, remains.
            cpuFamily = JFFMPEGJNI.getCPUFamily();
        } catch (Throwable e) {
            try {
                cpuFamily = MiscJNI.getCPUFamily();
            } catch (Throwable e2) {
            }
        }
        try {
            cpuFeatures = JFFMPEGJNI.getCPUFeatures();
        } catch (Throwable e) {
            try {
                cpuFeatures = MiscJNI.getCPUFeatures();
            } catch (Throwable e2) {
            }
        }

        // If Google Play Services is available
        AdvertisingIdClient.Info adInfo = null;
        try {
            // A blocking call to Google Play services. Only the three listed exceptions are
            // caught.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services.
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
        } catch (GooglePlayServicesRepairableException e) {
        }
        // On failure the id from an earlier successful call stays in place.
        if (adInfo != null) {
            adId = adInfo.getId();
        }
    }

    private static String buildToyParams(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String s = "";
        for (int i = 0; i < toyNames.length; i++) {
            // Only toys with a stored key are reported, in toyNames order. With toyTom=5 and
            // nothing else stored, the result is "&toyTom=5", and with no toys it is empty.
            if (prefs.contains("toy" + toyNames[i])) {
                s += "&toy" + toyNames[i] + "=" + prefs.getLong("toy" + toyNames[i], 0);
            }
        }
        return s;
    }

    public static void notifyObserver(String message) {
    }

    public static boolean isFlurryEnabled() {
        return flurryEnabled;
    }

    public static void setListener(Listener listener) {
        FunNetworks.listener = listener;
    }

    /**
     * Does nothing while no listener is set.
     */
    public static void notifyListener(String message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }
}
