/*
 * Decides whether a full-screen news page may be shown, and loads that page into a NewsOverlay's
 * web view. update marks the start of gameplay, opens a one-time intent action, and starts a
 * background thread that runs showNews. showNews checks the stored preferences, resolves the page
 * URL (possibly to a locally extracted, hash-checked zip copy) and posts the load through the
 * reporting API's log handler onto the UI thread. canShowNews then reports whether the loaded page
 * may be displayed, reusing the same display conditions and sharing the "prefs" SharedPreferences,
 * the settings object and the overlay's loaded flag. handleIntentAction must run before
 * canShowNews, or canShowNews refuses and logs "gameplay-start-not-called".
 */
package com.ixtenix.funnetworks.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.grid.GridLoader;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.funnetworks.util.UriOpener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SoftNewsManager {

    /**
     * Timestamp in milliseconds of the last handleIntentAction call; -1 means it has not run yet,
     * and canShowNews then always returns false.
     */
    private long gameplayStartTime;
    /**
     * True when the "newsFreshInstall" key was absent at construction; meetsDisplayConditions uses
     * it with installTime to hold news back during the first hour.
     */
    private boolean freshInstall;
    private boolean timedOut;
    private final Activity activity;
    public final ReportingHost host;
    public NewsSettings settings;
    public NewsListener listener;
    public final NewsOverlay newsView;
    /**
     * Construction time when this is a fresh install, otherwise 0.
     */
    private long installTime;
    /**
     * Sent with every news request as the rp query parameter.
     */
    public boolean replayPlayed;

    /**
     * The fresh-install marker is written during construction, so only the first instance created
     * with the key absent sees freshInstall as true.
     */
    private SoftNewsManager(Activity activity, ReportingHost host, NewsOverlay newsView) {
        super();
        this.freshInstall = false;
        this.timedOut = false;
        this.gameplayStartTime = -1;
        this.activity = activity;
        this.host = host;
        this.newsView = newsView;
        host.getReportingApi().logEvent2("new-instance");
        settings = new NewsSettings(false);
        timedOut = false;
        gameplayStartTime = -1;
        installTime = 0;
        SharedPreferences prefs = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Only the presence of the key matters, not its stored value, which is always false.
        this.freshInstall = !prefs.contains("newsFreshInstall");
        if (freshInstall) {
            installTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("newsFreshInstall", false);
            // commit writes synchronously, so the marker is stored before construction finishes.
            editor.commit();
        }
        // The overlay holds this same settings object, so later changes to its fields are seen by
        // both.
        if (this.newsView != null) {
            this.newsView.settings = settings;
        }
        this.host.getReportingApi().logEvent2("new-session");
    }

    /**
     * The activity must implement ReportingHost; otherwise the cast throws ClassCastException.
     */
    public SoftNewsManager(Activity activity, NewsOverlay newsView) {
        this(activity, (ReportingHost) activity, newsView);
    }

    /**
     * Records the gameplay start, then opens the intent's "action" extra as a URI, at most once
     * for each action and actionTs pair.
     */
    public final void handleIntentAction() {
        this.gameplayStartTime = System.currentTimeMillis();
        if (this.activity.getIntent() != null && this.activity.getIntent().getExtras() != null
                && this.activity.getIntent().getExtras().containsKey("action")) {
            String action = this.activity.getIntent().getExtras().getString("action");
            // With action "x" and actionTs 42 the duplicate key is "x42"; getLong returns 0 when
            // actionTs is absent, which gives "x0".
            long actionTs = this.activity.getIntent().getExtras().getLong("actionTs");
            SharedPreferences duplicates = this.activity.getSharedPreferences("actionDuplicates", Context.MODE_PRIVATE);
            if (!duplicates.contains(action + actionTs)) {
                // The key is stored before the URI is opened, so a re-delivered intent, for
                // example on resume, does not open it again.
                duplicates.edit().putBoolean(action + actionTs, true).commit();
                UriOpener.openUri(this.activity, Uri.parse(action));
            }
        }
    }

    /**
     * At first start and at every resume: marks the start of gameplay (opening an intent's action
     * once) and loads the news page in the background.
     */
    public final void update() {
        handleIntentAction();
        showNewsInBackground();
    }

    public final boolean shouldShow(boolean noTimeout) {
        return tryShow(noTimeout);
    }

    /**
     * Calls canShowNews with all flags false: settings are respected, a timeout applies, and
     * refusal reasons are logged.
     */
    public final boolean tryShow(boolean noTimeout) {
        return this.canShowNews(false, false, false);
    }

    /**
     * Returns true only when gameplay has started, settings allow news (or ignoreSettings is set),
     * no timeout applies (or calledFromUI is set), a news URL and overlay exist, the overlay has
     * loaded, meetsDisplayConditions passes and connectivity matches. silent suppresses only the
     * timeout and connectivity events; meetsDisplayConditions logs its own reasons regardless.
     */
    public final boolean canShowNews(boolean calledFromUI, boolean ignoreSettings, boolean silent) {
        boolean result = false;
        if (this.gameplayStartTime == -1) {
            this.host.getReportingApi().logEvent2("no-imp", "reason", "gameplay-start-not-called");
        } else {
            if (this.settings.disabled && !ignoreSettings) {
                // news disabled in settings
            } else if (this.timedOut && !calledFromUI) {
                if (!silent) {
                    this.host.getReportingApi().logEvent2("no-imp", "reason", "timeout");
                }
            } else {
                SharedPreferences prefs = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                boolean html = prefs.contains("fullScreenNewsHtmlUrl") && this.newsView != null;
                if (!html) {
                    // no news page or no overlay to show it in
                } else if (!this.newsView.loaded) {
                    // overlay has not loaded the news page
                } else if (this.meetsDisplayConditions(prefs)) {
                    // "none" needs no network, "any" needs any connection and "wifi" needs Wi-Fi;
                    // any other stored value falls through to the mismatch branch and returns
                    // false.
                    String requiredConnectivity = prefs.getString("requiredConnectivity", "none");
                    if (requiredConnectivity.equals("none")) {
                        result = true;
                    } else {
                        boolean online = ThreadUtil.isOnline(this.activity);
                        if (requiredConnectivity.equals("any") && online) {
                            result = true;
                        } else if (requiredConnectivity.equals("wifi") && online && ThreadUtil.isWifiConnected(this.activity)) {
                            result = true;
                        } else {
                            if (!silent) {
                                this.host.getReportingApi().logEvent2("no-imp", "reason", "connectivity-mismatch");
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Downloads path with a GET into destinationFile and returns the HTTP status, or 204 when the
     * response has no body. A caught exception leaves the result at 200, so callers judge success
     * by whether the file exists.
     */
    public static int fetchUrlToFile(String path, File destinationFile) {
        HttpClient client = new DefaultHttpClient();
        int result = 200;
        try {
            HttpResponse response = client.execute(new HttpGet(path));
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != 200) {
                result = status.getStatusCode();
            } else {
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    result = 204;
                } else {
                    try {
                        InputStream in = new BufferedInputStream(entity.getContent());
                        try {
                            OutputStream out = new BufferedOutputStream(new FileOutputStream(destinationFile));
                            try {
                                // Uses a 16 KB buffer; copying stops once read returns -1 at end
                                // of stream.
                                byte[] buf = new byte[16384];
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                            } finally {
                                // The nested finally blocks close the output, then the input, then
                                // release the entity, in that order even when copying throws.
                                out.close();
                            }
                        } finally {
                            in.close();
                        }
                    } finally {
                        entity.consumeContent();
                    }
                }
            }
        } catch (IOException e) {
            // ignored; callers check for the downloaded file
        } catch (IllegalArgumentException e) {
            // ignored; callers check for the downloaded file
        } catch (SecurityException e) {
            // ignored; callers check for the downloaded file
        } finally {
            // Each call creates its own client, and its connections are shut down on every path.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] children = fileOrDirectory.listFiles();
                for (File child : children) {
                    deleteRecursively(child);
                }
                fileOrDirectory.delete();
            } else if (fileOrDirectory.isFile()) {
                fileOrDirectory.delete();
            }
        }
    }

    /**
     * Clears the folder that contains f, not f itself; if that path is a plain file, the file is
     * deleted instead.
     */
    private static void clearDownloadFolder(File f) {
        File downloadFolder = f.getParentFile();
        if (downloadFolder.exists()) {
            if (downloadFolder.isFile()) {
                downloadFolder.delete();
            } else {
                File[] children = downloadFolder.listFiles();
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
    }

    private static void clearExtractFolder(File extractFolder) {
        if (extractFolder.exists()) {
            File[] children = extractFolder.listFiles();
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * Returns a file URL for the extracted index.html when the zip named by the stored hash
     * downloads, unpacks and verifies; otherwise returns baseUrl unchanged. Only URLs containing
     * "/index.html" are considered, and nothing happens without a stored hash.
     */
    private String resolveLocalUrl(String baseUrl) {
        GridResponse gridResponse = null;
        if (baseUrl.contains("/index.html")) {
            try {
                gridResponse = ThreadUtil.readFromFile(this.activity, "jsonResponse", GridResponse.class);
            } catch (IOException e) {
                // ignored
            }
            // A missing or unreadable stored response behaves like one without a hash.
            if (gridResponse == null) {
                gridResponse = new GridResponse();
            }
            if (gridResponse.newsContainerSha1 != null) {
                File downloadFolder = new File(ThreadUtil.getStorageDir(this.activity), "html/download");
                downloadFolder.mkdirs();
                File extractFolder = new File(ThreadUtil.getStorageDir(this.activity), "html/extract");
                extractFolder.mkdirs();
                // The hash both names the zip and is the expected SHA-1 of index.html, so a new
                // hash means a new file name and forces a fresh download.
                String fileName = gridResponse.newsContainerSha1 + ".zip";
                File destinationFile = new File(downloadFolder, fileName);
                if (!destinationFile.exists()) {
                    // Old zips and extracted pages are removed before the download, so only the
                    // current container remains.
                    clearDownloadFolder(destinationFile);
                    clearExtractFolder(extractFolder);
                    long t0 = System.currentTimeMillis();
                    try {
                        String normalizedUrlPrefix = baseUrl;
                        // Example: "a/n/index.html?v=1" with hash "ab" gives prefix "a/n/" and zip
                        // URL "a/n/ab.zip".
                        int i = normalizedUrlPrefix.indexOf("index.html");
                        if (i != -1) {
                            normalizedUrlPrefix = normalizedUrlPrefix.substring(0, i);
                        }
                        String zipUrl = normalizedUrlPrefix + fileName;
                        fetchUrlToFile(zipUrl, destinationFile);
                        if (!destinationFile.exists()) {
                            // The finally block below still logs zip-load-error with the elapsed
                            // milliseconds before this return takes effect.
                            return baseUrl;
                        }
                    } finally {
                        long duration = System.currentTimeMillis() - t0;
                        if (destinationFile.exists()) {
                            this.host.getReportingApi().logEvent2("zip-load", "duration", "" + duration);
                        } else {
                            this.host.getReportingApi().logEvent2("zip-load-error", "duration", "" + duration);
                        }
                    }
                }
                // Extraction runs on every call, so an already downloaded zip is unpacked again
                // over the extract folder.
                try {
                    MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                    ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(destinationFile));
                    // The trailing separator keeps a sibling folder such as "extract2" from
                    // passing the prefix check.
                    String extractPath = extractFolder.getCanonicalPath() + File.separator;
                    boolean verified = false;

                    for (ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
                        String name = zipEntry.getName();
                        boolean isIndexHtml = "index.html".equals(name);
                        File targetFile = new File(extractFolder, name);
                        // Entries whose canonical path would fall outside the extract folder, for
                        // example through "../", are skipped.
                        if (!targetFile.getCanonicalPath().startsWith(extractPath)) {
                            continue;
                        }
                        File parentDirectory = new File(targetFile.getParent());
                        parentDirectory.mkdirs();
                        FileOutputStream o = new FileOutputStream(targetFile);
                        try {
                            byte[] buf = new byte[16384];
                            int len;
                            while ((len = zipInputStream.read(buf)) > 0) {
                                o.write(buf, 0, len);
                                // Only the bytes of the top-level index.html entry go into the
                                // digest.
                                if (isIndexHtml) {
                                    sha1.update(buf, 0, len);
                                }
                            }
                            if (isIndexHtml) {
                                String s = ThreadUtil.toHexString(sha1.digest());
                                // stop extracting further entries on a hash mismatch
                                verified = s.equalsIgnoreCase(gridResponse.newsContainerSha1);
                                if (!verified) {
                                    break;
                                }
                            }
                        } finally {
                            o.close();
                        }
                    }
                    zipInputStream.closeEntry();
                    zipInputStream.close();
                    // If the zip has no index.html entry, verified stays false.
                    File local = new File(extractFolder, "index.html");
                    // an unverified page leaves the remote URL in use
                    if (verified) {
                        baseUrl = "file://" + local + baseUrl.substring(baseUrl.indexOf('?'));
                    }
                } catch (NoSuchAlgorithmException e) {
                    // ignored; the remote URL is used
                } catch (IOException e) {
                    // An unpacking I/O error is logged and leaves baseUrl pointing at the remote
                    // page.
                    this.host.getReportingApi().logEvent2("unzip-error");
                }
            }
        }
        return baseUrl;
    }

    /**
     * Must be called on the main thread. Each call starts a new thread, and because showNews is
     * synchronized, overlapping runs wait for each other.
     */
    public final void showNewsInBackground() {
        ThreadUtil.checkMainThread();
        new Thread() {
            @Override
            public final void run() {
                SoftNewsManager.this.showNews();
            }
        }.start();
    }

    /**
     * Returns true when a page load was posted; the load itself happens later on the UI thread.
     * The listener is notified before URL resolution, which may download and unzip.
     */
    private synchronized boolean showNews() {
        boolean showing = false;
        ThreadUtil.checkBackgroundThread();
        if (!this.settings.disabled) {
            final SharedPreferences prefs = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            boolean shouldShow = this.meetsDisplayConditions(prefs);
            boolean hasUrl = prefs.contains("fullScreenNewsHtmlUrl") && this.newsView != null;
            if (shouldShow && hasUrl && ThreadUtil.isOnline(activity)) {
                if (this.listener != null) {
                    this.listener.onNewsRequested();
                }
                String baseUrl = prefs.getString("fullScreenNewsHtmlUrl", null);
                if (baseUrl != null) {
                    // Resolved here on the background thread because resolveLocalUrl may block on
                    // the network and the file system.
                    final String url = this.resolveLocalUrl(baseUrl);
                    ReportingAPI ra = this.host.getReportingApi();
                    Runnable loadPage = new Runnable() {
                        @Override
                        public final void run() {
                            // The load is first posted to the reporting API's log handler and then
                            // moved onto the UI thread, where the web view must be used.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    StringBuilder url_tmp = new StringBuilder(url);
                                    // cacheDuration is sent as -1 when no download time is stored,
                                    // otherwise as milliseconds since that time.
                                    long newsDownloaded = prefs.getLong("newsDownloaded", 0);
                                    // rooted if either su binary is present
                                    boolean root = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
                                    boolean cwifi = ThreadUtil.isWifiConnected(activity);
                                    boolean crpx = FunNetworks.isApps2Enabled(activity);
                                    url_tmp.append("&rp=").append(replayPlayed)
                                        .append("&jb=").append(root)
                                        .append("&cwifi=").append(cwifi)
                                        .append("&crpx=").append(crpx)
                                        .append("&appStartTs=").append(host.getReportingApi().sessionStartTime);
                                    url_tmp.append("&sessions=");
                                    ReportingAPI reportingApi = host.getReportingApi();
                                    ThreadUtil.checkMainThread();
                                    url_tmp.append(reportingApi.eventLog.getSessionCount(reportingApi.gridResponse.reportingId))
                                        .append("&cacheDuration=").append(newsDownloaded == 0 ? -1 : System.currentTimeMillis() - newsDownloaded);
                                    // The reportingUrl parameter is added only when the encoded
                                    // URL is non-empty.
                                    if (!host.getReportingApi().getEncodedReportingUrl().equals("")) {
                                        url_tmp.append("&reportingUrl=").append(host.getReportingApi().getEncodedReportingUrl());
                                    }
                                    String url = url_tmp.toString();
                                    NewsOverlay overlay = newsView;
                                    overlay.appId = prefs.getString("appId", "");
                                    overlay.listener = listener;
                                    // A destroyed overlay is left untouched, and its loaded flag
                                    // keeps its value.
                                    if (!overlay.destroyed) {
                                        // Clearing loaded makes canShowNews refuse until the
                                        // overlay marks the new page as loaded.
                                        overlay.loaded = false;
                                        if (url != null) {
                                            // The web view is created once, with JavaScript on and
                                            // timers resumed, and reused for later loads.
                                            if (overlay.webView == null) {
                                                overlay.webView = overlay.new NewsWebView(overlay.context);
                                                overlay.webView.setWebViewClient(overlay.new NewsWebViewClient());
                                                // software layer on API 11 and later
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                    overlay.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                                }
                                                overlay.webView.getSettings().setJavaScriptEnabled(true);
                                                overlay.webView.resumeTimers();
                                            }
                                            overlay.requestTimestamp = System.currentTimeMillis();
                                            // The value stored in requestTimestamp is the same one
                                            // appended as requestTs.
                                            overlay.webView.loadUrl(url + "&requestTs=" + overlay.requestTimestamp);
                                        }
                                    }
                                }
                            });
                        }
                    };
                    ra.logHandler.post(loadPage);
                    showing = true;
                }
            }
        }
        return showing;
    }

    /**
     * Checks in order and stops at the first failure: no grid download is running, the target app
     * is not installed, the "shown" flag is unset, it is not within an hour of a fresh install,
     * and news data exists and is at most six days old. Every failure except the download and
     * shown cases logs a no-imp reason.
     */
    private boolean meetsDisplayConditions(SharedPreferences prefs) {
        boolean meetsDisplayConditions = false;
        if (!GridLoader.isDownloading()) {
            final String appId = prefs.getString("appId", "");
            if (ThreadUtil.isAppInstalled(activity, appId)) {
                this.host.getReportingApi().logEvent2("no-imp", "reason", "already-installed");
            } else if (!prefs.getBoolean("shown", false)) {
                long now = System.currentTimeMillis();
                // 3600000 ms is one hour; 20 minutes after install the difference is 1,200,000,
                // which is below it, so first-start is logged.
                if (freshInstall && now - installTime < 3600000L) {
                    this.host.getReportingApi().logEvent2("no-imp", "reason", "first-start", "duration", "" + (System.currentTimeMillis() - installTime));
                } else {
                    long then = prefs.getLong("newsDownloaded", 0);
                    if (then <= 0) {
                        this.host.getReportingApi().logEvent2("no-imp", "reason", "no-grid-data");
                    } else if (System.currentTimeMillis() - then > 6 * 24 * 3600 * 1000L) {
                        this.host.getReportingApi().logEvent2("no-imp", "reason", "too-old");
                    } else {
                        meetsDisplayConditions = true;
                    }
                }
            }
        }
        return meetsDisplayConditions;
    }

    /**
     * Read from the stored "jsonResponse"; only newsContainerSha1 is used here, as both the zip
     * name and the expected index.html hash.
     */
    public static class GridResponse implements NonObfuscatable {
        public String newsContainerSha1;
        public GridResponse() {
            super();
        }

        @Override
        public String toString() {
            String s = "";
            s += "newsContainerSha1 = " + newsContainerSha1;
            return s;
        }
    }

    /**
     * Supplies the reporting API used for every event here; the public constructor takes it from
     * the activity itself.
     */
    public interface ReportingHost {
        void setAppStartTime(long timestamp);

        ReportingAPI getReportingApi();
    }

}
