/*
 * Registers the video with the media scanner and, once it is scanned, opens an MMS share with
 * promo text and the scanned content URI. The constructor connects, onMediaScannerConnected starts
 * the scan, and onScanCompleted disconnects, logs the event and shares.
 */
package com.ixtenix.share.target;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ixtenix.funnetworks.grid.GridLoader;
import com.ixtenix.funnetworks.util.UriOpener;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.util.MediaFileScanner;

import java.io.File;

final class MmsScanner extends MediaFileScanner {

    private MediaScannerConnection scanner;

    private Activity activity;

    private File videoFile;

    public MmsScanner(final File file, final Activity activity) {
        super(activity,file);

        this.activity = activity;
        this.videoFile = file;

        // Passes itself as the client, so the two callbacks below drive the rest of the work.
        scanner = new MediaScannerConnection(activity, this);
        scanner.connect();
    }

    @Override
    public final void onMediaScannerConnected() {
        // A null MIME type lets the scanner work it out from the file extension.
        scanner.scanFile(videoFile.getAbsolutePath(), null);
    }

    @Override
    public final void onScanCompleted(final String path, final Uri uri) {
        scanner.disconnect();

        String text = GridLoader.getPromoText(activity,"video", "MMS");

        // mediaType and mimeType come from VideoShare's static fields, which shareVideo sets
        // before it creates this scanner.
        FlurryHelper.logEvent("ShareMenuCompleted", VideoShare.mediaType, "mms");

        String intentTitle = activity.getResources().getString(
                AppResources.String.publish_menu_mms_intent);
        UriOpener.shareMessage(activity, text, uri, VideoShare.mimeType,
                intentTitle, 7);
    }
}
