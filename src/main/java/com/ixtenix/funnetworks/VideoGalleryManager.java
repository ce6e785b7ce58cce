/*
 * Keeps a local copy of the video gallery. It is made of a zip of HTML content, unpacked under the
 * app storage dir, and a data.json file that is fetched again once it passes a maximum age.
 * syncVideoGallery downloads, checks and extracts the zip, and fetchGalleryData maintains
 * data.json. Both use keys in the "prefs" preferences, and a new extraction resets
 * "videoGalleryTs" to 0, so the next fetchGalleryData call downloads fresh data. prepare runs both
 * without network access, and a static lock serializes the data.json download across instances.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.ThreadUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.springframework.util.FileCopyUtils;

public class VideoGalleryManager {

    public static final String logTag = VideoGalleryManager.class.getName();

    public Activity activity;

    /**
     * Shared by all instances and held around the data.json download and its 204 timestamp update,
     * so two fetches never write versionFile at the same time.
     */
    private static Object lock = new Object();

    public VideoGalleryManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Needs both the FunNetworks VSG flag and API level 16 or later; syncVideoGallery and
     * fetchGalleryData return false at once otherwise.
     */
    public static boolean isSupported() {
        return FunNetworks.isVsg() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Returns true when the zip named in "videoGalleryHtmlUrl" is already extracted, or once it
     * has been downloaded, hash-checked and unpacked. It returns false when no URL is stored, when
     * cachedOnly finds nothing current, on a hash mismatch, or on any I/O error.
     */
    public static boolean syncVideoGallery(Activity activity, boolean cachedOnly) {
        if (!isSupported()) {
            return false;
        }

        String videoGalleryHtmlUrl = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("videoGalleryHtmlUrl", null);
        if (videoGalleryHtmlUrl == null) {
            return false;
        }

        String lastExtractedZip = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("videoGalleryLastExtractedZip", null);
        String[] videoGalleryHtmlUrlSplit = videoGalleryHtmlUrl.split("/");
        // The last path segment serves as the local file name, the expected hash and the record of
        // what was extracted; a URL ending in "/abc.zip" gives "abc.zip".
        String downloadedZipFilename = videoGalleryHtmlUrlSplit[videoGalleryHtmlUrlSplit.length - 1];
        if (downloadedZipFilename.equals(lastExtractedZip)) {
            return true;
        }

        // cachedOnly callers such as prepare never trigger a download here.
        if (cachedOnly) {
            return false;
        }

        File downloadDir = new File(ThreadUtil.getStorageDir(activity), "vghtml/download");
        downloadDir.mkdirs();
        File downloadZip = new File(downloadDir, downloadedZipFilename);
        // The response code is ignored here; if nothing was written, the FileInputStream below
        // throws and the method returns false.
        SoftNewsManager.fetchUrlToFile(videoGalleryHtmlUrl, downloadZip);

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            FileInputStream fis = new FileInputStream(downloadZip);

            byte data[] = new byte[4096];
            int read = 0;
            while ((read = fis.read(data)) != -1) {
                digest.update(data, 0, read);
            }
            fis.close();

            byte[] hash = digest.digest();

            // the zip file name is the SHA-1 hash of its content
            if (!downloadedZipFilename.replace(".zip", "").equals(ThreadUtil.toHexString(hash))) {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        File extractDir = new File(ThreadUtil.getStorageDir(activity), "vghtml/extract");
        // Old files are removed so that nothing from a previous gallery survives. The name is
        // reset to "" until every entry is written, so an extraction that fails part-way is redone
        // on the next call.
        SoftNewsManager.deleteRecursively(extractDir);
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("videoGalleryLastExtractedZip", "").putLong("videoGalleryTs", 0L).commit(); // reset data timestamp too

        extractDir.mkdirs();
        // An empty .nomedia file keeps Android's media scanner from indexing the extracted
        // content.
        File noMediaFile = new File(extractDir, ".nomedia");
        try {
            noMediaFile.createNewFile();
            ZipFile zipFile = new ZipFile(downloadZip);
            Enumeration<?> enu = zipFile.entries();
            while (enu.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();

                File file = new File(extractDir, zipEntry.getName());
                // Entries whose canonical path resolves outside extractDir, such as names
                // containing "../", are skipped.
                if (!isInsideDir(extractDir, file)) {
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }

                // Parent directories are created here because a file entry may arrive without, or
                // before, its directory entry.
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                InputStream is = zipFile.getInputStream(zipEntry);
                FileOutputStream fos = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);

                byte[] buffer = new byte[4096];
                int c = 0;
                while ((c = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, c);
                }

                bos.close();
                fos.close();
                is.close();
            }

            zipFile.close();
            // The zip is deleted and its name recorded only after every entry has been written.
            downloadZip.delete();
            activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("videoGalleryLastExtractedZip", downloadedZipFilename).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The trailing separator stops a sibling such as "extract2" from matching the prefix
     * "extract". An IOException from canonicalization reaches the extraction catch, which makes
     * the sync return false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Always performs a networked check through fetchGalleryData with cachedOnly false.
     */
    public final boolean refresh(boolean force) {
        return fetchGalleryData(activity, false);
    }

    /**
     * Returns true if data.json exists and is younger than the max age, or if a fetch leaves a
     * data.json that parses as a JSON object. With cachedOnly, any existing copy is accepted
     * however old it is.
     */
    private static boolean fetchGalleryData(Activity activity, boolean cachedOnly) {
        if (!isSupported()) {
            return false;
        }

        long videoGalleryTs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("videoGalleryTs", 0L);
        // The max age is stored as a string in milliseconds and defaults to 86400000 ms, which is
        // 24 hours.
        long videoGalleryMaxAge = Long.parseLong(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("videoGalleryMaxAge", String.valueOf(86400000L)));
        File extractDir = new File(ThreadUtil.getStorageDir(activity), "vghtml/extract");
        extractDir.mkdirs();
        File versionFile = new File(extractDir, "data.json");
        // A timestamp of 0 (as left by syncVideoGallery) makes the age the whole epoch time, which
        // is far above any normal max age, so a fetch follows.
        if (versionFile.exists() && (System.currentTimeMillis() - videoGalleryTs <= videoGalleryMaxAge)) {
            return true; // file exists and is not too old
        }

        if (cachedOnly) {
            if (versionFile.exists()) {
                return true; // use old VG data anyway
            }
            return false;
        }

        String dataJsonUrl = FunNetworks.buildVideoGalleryUrl(activity, FunNetworks.isApps2Enabled(activity), videoGalleryTs);
        synchronized (lock) {
            int responseCode = SoftNewsManager.fetchUrlToFile(dataJsonUrl, versionFile);
            // On 204 No Content the timestamp still advances, so the existing data.json counts as
            // fresh for another max-age period.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("videoGalleryTs", System.currentTimeMillis()).commit();
            }
        }

        if (!versionFile.exists()) {
            return false;
        }

        try {
            // A file that cannot be parsed returns false before the timestamp update below, so the
            // next call fetches again unless the 204 branch already advanced it.
            byte[] versionBytes = FileCopyUtils.copyToByteArray(new FileInputStream(versionFile));
            JSONObject versionInfo = new JSONObject(new String(versionBytes, "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("videoGalleryTs", System.currentTimeMillis()).commit();

        return true;
    }

    public static boolean prepare(Activity activity) {
        // Neither call uses the network, and && skips the data.json check when the zip is not yet
        // extracted.
        return syncVideoGallery(activity, true) && fetchGalleryData(activity, true);
    }
}
