/*
 * Sets the MIME and media types that MmsScanner reads, then starts that scanner on the video file,
 * which connects, scans and opens the MMS share by itself.
 */
package com.ixtenix.share.target;

import android.app.Activity;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.File;

public class VideoShare {

    public static final String TAG = VideoShare.class.getName();

    protected static String mimeType = "video/3gpp";

    protected static String mediaType = "image";

    public static void shareVideo(final Activity activity) {

        File file = TalkingFriendsApplication.getVideoFile(true);

        mimeType = "video/3gpp";
        mediaType = "video";

        new MmsScanner(file, activity);
    }
}
