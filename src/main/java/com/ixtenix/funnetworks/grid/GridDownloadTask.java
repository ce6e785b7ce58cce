/*
 * Runs grid work off the calling thread: either a full grid download through the controller's
 * config, or only the icon load followed by taskDone.
 */
package com.ixtenix.funnetworks.grid;

/**
 * Started by GridController.startDownload. When a download is due it downloads the grid (with
 * the video gallery sync that follows it, as GridLoader.startGridDownload does); the controller
 * loads the grid button icon when the download ends (onGridDownloaded). Otherwise only the icon
 * is loaded from the stored grid data.
 */
final class GridDownloadTask extends Thread {

    private final GridController controller;
    private final boolean downloadNow;
    private final boolean force;

    GridDownloadTask(GridController controller, boolean downloadNow, boolean force) {
        super("GridDownloadTask");
        this.controller = controller;
        this.downloadNow = downloadNow;
        this.force = force;
    }

    @Override
    public void run() {
        if (downloadNow) {
            controller.config.startGridDownload(force);
        } else {
            controller.loadIcon();
            // Reached only on the icon path; a download ends through the controller's download
            // callback instead.
            controller.taskDone(this);
        }
    }
}
