/*
 * Copies a file into the TalkingFriends folder on external storage and then starts a media scan of
 * the copy. The method returns false only when an IOException is thrown inside its try block.
 */
package com.ixtenix.share.target;

import android.app.Activity;
import android.os.Environment;

import com.ixtenix.util.AppUtils;
import com.ixtenix.util.MediaFileScanner;

import java.io.File;
import java.io.IOException;

public class FileExporter {

    public static final String TAG = FileExporter.class.getName();

    private static FileExporter instance;

    public static FileExporter getInstance() {
        if (instance == null) {
            instance = new FileExporter();
        }

        return instance;
    }

    private FileExporter() {

    }

    public static boolean copyAndScan(final Activity activity, final File srcFile,
            final MediaFileScanner mediaFileScanner) {
        boolean success = true;

        // Get export file name
        File exportFolder = new File(Environment.getExternalStorageDirectory(), "TalkingFriends");

        File dstFile = new File(exportFolder, srcFile.getName());
        // The copy goes to the file that getUniqueFile returns for this name, which need not match
        // the source name.
        dstFile = AppUtils.getUniqueFile(dstFile);

        // Copy
        try {
            AppUtils.copyFile(srcFile, dstFile);

            // Scan copied file
            MediaFileScanner scanner = new MediaFileScanner(activity, dstFile);
            scanner.startScan();

        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }
}
