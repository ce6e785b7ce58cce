/*
 * Copies the app's MP3 to the TalkingFriends folder on external storage and registers it in
 * MediaStore as a ringtone, notification, alarm and music track. It then makes that entry the
 * default ringtone. Any failure is thrown to the caller, and the analytics event is logged only
 * after every step succeeds.
 */
package com.ixtenix.share.target;

import android.app.Activity;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.AppUtils;

import java.io.File;

public class RingtoneSaver {

    public static final String TAG = RingtoneSaver.class.getName();

    private static RingtoneSaver instance;

    public static RingtoneSaver getInstance() {
        if (instance == null) {
            instance = new RingtoneSaver();
        }

        return instance;
    }

    private RingtoneSaver() {

    }

    public static void saveRingtone(final Activity activity) throws Exception {
        File file = TalkingFriendsApplication.getMp3File();

        // Get ringtone file name
        File ringtoneFolder = new File(Environment.getExternalStorageDirectory(), "TalkingFriends");

        File sdfile = new File(ringtoneFolder, file.getName());

        // Read from the plain name before getUniqueFile replaces it, so the title can carry the
        // copy number.
        int copyIndex = AppUtils.getNextCopyIndex(sdfile);
        sdfile = AppUtils.getUniqueFile(sdfile);

        // Copy/move file to SD card
        AppUtils.copyFile(file, sdfile);

        String webAppUrl = TalkingFriendsApplication.getWebAppUrl();

        String videoBaseName = TalkingFriendsApplication.videoBaseName;
        String ringtoneName = videoBaseName;
        // Index 1 keeps the base name; index 3 gives the base name followed by a space and 3.
        if (copyIndex > 1) {
            ringtoneName = videoBaseName + " " + copyIndex;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, ringtoneName);
        // Read after the copy, so the size is that of the new file.
        values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(sdfile.length()));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // The artist column holds the web app URL, and the album name is fixed.
        values.put(MediaStore.Audio.Media.ARTIST, webAppUrl);
        values.put(MediaStore.Audio.Media.ALBUM, "Talking Friends");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, Boolean.TRUE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, Boolean.TRUE);
        values.put(MediaStore.Audio.Media.IS_ALARM, Boolean.TRUE);
        values.put(MediaStore.Audio.Media.IS_MUSIC, Boolean.TRUE);

        // Insert it into the database for ringtone
        Uri audioUri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
        // getContentUriForPath picked the audio table that matches where the path lives; a null
        // result means no row was inserted and leads to the exception below.
        Uri newUri = activity.getContentResolver().insert(audioUri, values);

        if (newUri != null) {
            // Set it as the default ringtone
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE,
                    newUri);
        } else {
            throw new Exception("Cannot insert new audio to database with URI=" + audioUri);
        }

        FlurryHelper.logEvent("ShareMenuCompleted", "video", "ringtone");
    }
}
