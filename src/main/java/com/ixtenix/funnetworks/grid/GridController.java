/*
 * Finds this app's grid button icon in the locally stored "gridData" JSON, loads it (downloading
 * it once if it is not cached), and shows it in the plugin ImageView on the UI thread. It also
 * decides whether grid data should be downloaded now or on a schedule. startDownload fills a
 * single task slot, and onGridDownloaded reloads the icon and empties the slot through taskDone.
 * Icon state is written inside the posted UI runnable and read by hasIcon.
 */
package com.ixtenix.funnetworks.grid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.push.PushSubscriptionManager;
import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.funnetworks.util.ThreadUtil;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *   - Use to load and draw program icon (on grid button)
 *   - Downloads grid data
 *   - Has state
 */
public final class GridController {

    protected GridLoader config;
    protected SharedPreferences prefs;

    /**
     * Set only inside loadIcon's UI runnable; it is true when a drawable was obtained.
     */
    boolean iconLoaded = false;
    Drawable iconDrawable;
    /**
     * The absolute path of the file-stream file named after the icon URL, or null when no icon was
     * loaded.
     */
    String iconPath;

    /**
     * Non-null while a task occupies the slot; read and written under this object's monitor in
     * startDownload and taskDone.
     */
    protected GridDownloadTask downloadTask;

    /**
     * gridData stored under a different app version code is deleted together with its "updateUrl", and
     * push registration is forced. A missing stored version reads as 1.
     */
    public GridController(GridLoader config) {
        this.config = config;
        prefs = config.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        if (ThreadUtil.fileExists(config.activity, "gridData")) {
            if (prefs.getInt("gridDataVersion", 1) != ThreadUtil.getVersionCode(config.activity)) {
                PushSubscriptionManager.registerIfDue(config.activity, true);
                SharedPreferences.Editor editor = prefs.edit();
                // The grid stores the update URL under the version it was downloaded for.
                String oldUpdateUrlKey = "updateUrl" + prefs.getInt("gridDataVersion", 1);
                if (prefs.contains(oldUpdateUrlKey)) {
                    editor.remove(oldUpdateUrlKey);
                }
                editor.commit();
                ThreadUtil.deleteFile(config.activity, "gridData");
            }
        }
    }

    /**
     * Scans every group for the item whose friendId equals this package name; a later match
     * overwrites an earlier one, and malformed items are skipped. With no match it falls back to
     * the first item of the first group, outside the per-item try blocks, so a missing key there
     * throws. It returns null when gridData can't be read or the array is empty.
     */
    private String findButtonUrl() throws JSONException {
        String iconUrl = null;
        String json = null;
        try {
            json = ThreadUtil.readFile(config.activity, "gridData");
        } catch (IOException exception) {
        }

        if (json != null) {
            JSONArray data = new JSONArray(json);
            if (data.length() != 0) {
                for (int groupIdx = 0; groupIdx < data.length(); groupIdx++) {
                    try {
                        JSONArray appGroupItems = HttpHelper.getJsonArray(data.getJSONObject(groupIdx), "appGroupItems");
                        for (int i = 0; i < appGroupItems.length(); i++) {
                            try {
                                JSONObject obj = appGroupItems.getJSONObject(i);
                                String friendId = obj.getString("friendId");
                                if (config.activity.getPackageName().equals(friendId)) {
                                    iconUrl = obj.getString("gridButtonUrl");
                                }
                            }
                            catch (Exception ex) {
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                if (iconUrl == null) {
                    JSONArray appGroupItems = HttpHelper.getJsonArray(data.getJSONObject(0), "appGroupItems");
                    iconUrl = appGroupItems.getJSONObject(0).getString("gridButtonUrl");
                }

                // With a size resource of "120", "…/icon60.png" becomes "…/icon120.png"; a URL
                // without "60.png" is left unchanged.
                iconUrl = iconUrl.replace("60.png", config.activity.getString(AppResources.String.grid_button_size) + ".png");
            }
        }

        return iconUrl;
    }

    /**
     * Does disk and network work on the calling thread, then posts the UI update. An exception
     * raised before the post (bad JSON, malformed URL) is swallowed, and the callbacks are then
     * not run.
     */
    public final void loadIcon() {
        try {
            String iconUrl = findButtonUrl();
            URL url = iconUrl != null ? new URL(iconUrl) : null;

            if (iconUrl != null) {
                iconDrawable = ThreadUtil.loadDrawable(config.activity, url);
                if (iconDrawable == null) {
                    // Tries the cached drawable first; only on a miss does it download once and
                    // then read again.
                    if (ThreadUtil.downloadUrl(config.activity, url) != null) { // try fetching just once
                        iconDrawable = ThreadUtil.loadDrawable(config.activity, url);
                    }
                }
            }

            final ImageView imageView = (ImageView) config.activity.findViewById(config.pluginId);

            config.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GridLoader.notifyGridReady(config.callbacks);
                    if (imageView != null) {
                        imageView.setImageDrawable(iconDrawable);
                    }

                    iconLoaded = iconDrawable != null;
                    iconPath = iconLoaded && url != null ? config.activity.getFileStreamPath(ThreadUtil.getFileName(url)).getAbsolutePath() : null;

                    GridLoader.PreloadCallback preloadCallback = config.preloadCallback;
                    if (preloadCallback != null) {
                        preloadCallback.onPreloadDone();
                    }
                }
            });

        } catch (Exception ex) {
        }
    }

    /**
     * Creates at most one task at a time: until the running task is done (taskDone), later calls
     * do nothing.
     */
    public final synchronized void startDownload(boolean force) {
        if (downloadTask == null) {
            // determine if scheduled download is needed
            long lastGridDownload = prefs.getLong("lastGridDownload", 0L);
            boolean lastConnectivityWasWifi = prefs.getBoolean("lastConnectivityWasWifi", true);
            // This is true only when "shown" is set, the last recorded connectivity was not Wi-Fi,
            // and Wi-Fi is connected now.
            boolean wifiAvailable = prefs.getBoolean("shown", true) && !lastConnectivityWasWifi && ThreadUtil.isWifiConnected(config.activity);
            // Downloads now if the last download is at least 86400000 ms (24 h) old, force is set,
            // Wi-Fi just became available, or no gridData exists. With a download 2 h ago, no
            // force, no Wi-Fi change and gridData present, a non-immediate task is created
            // instead.
            boolean downloadNow = !(System.currentTimeMillis() - lastGridDownload < 86400000L) || force || wifiAvailable || !ThreadUtil.fileExists(config.activity, "gridData");
            if (downloadNow) {
                downloadTask = new GridDownloadTask(this, true, force);
            }
            else {
                downloadTask = new GridDownloadTask(this, false, force);
            }
            downloadTask.start();
        }
    }


    /**
     * Called by GridLoader.downloadGrid when a download ended, whether it succeeded or not: the
     * icon is loaded from the new grid data and the next startDownload may start a task again.
     */
    public final void onGridDownloaded() {
        // The icon is refreshed before the slot is released, so a new task cannot start while this
        // icon load is still running on this thread.
        loadIcon();
        taskDone(downloadTask);
    }

    final synchronized void taskDone(GridDownloadTask task) {
        // Compares identity, so a task that finishes late cannot clear the slot of a newer task.
        if (downloadTask == task) {
            downloadTask = null;
        }
    }

    public final boolean hasIcon() {
        // Both a loaded drawable and a grid HTML URL from GridLoader are needed.
        return iconLoaded && GridLoader.getGridHtmlUrl(config.activity) != null;
    }
}
