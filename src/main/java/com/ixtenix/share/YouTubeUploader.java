/*
 * Uploads the recorded movie to YouTube with the resumable upload protocol on a background thread,
 * and reports progress, errors and completion through a Handler on the caller's thread. upload()
 * builds fresh per-upload state and a handler. Its thread then posts metadata, reads the session
 * URI from the Location header and PUTs the file, while a progress listener feeds byte counts to
 * the handler. Static fields hold the newest upload's state, its handler and a cancel flag.
 * cancel() sets these so the thread stops before the transfer and the handler drops every later
 * message.
 */
package com.ixtenix.share;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.AddOnManager;
import com.ixtenix.talkingfriends.gui.view.recordermenu.AfterUploadMenu;
import com.ixtenix.talkingfriends.gui.view.recordermenu.RecorderMenuView;
import com.ixtenix.talkingfriends.progress.ProgressTask;
import com.ixtenix.util.AppUtils;
import com.ixtenix.util.ProgressFileEntity;
import com.ixtenix.youtube.YouTubeHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONObject;

public class YouTubeUploader {

    public static final String TAG = YouTubeUploader.class.getName();

    /**
     * Holds the running upload's stop flag and file entity; upload() replaces it each time, so
     * cancel() reaches the most recently started upload.
     */
    private static YouTubeHelper uploadState = new YouTubeHelper();

    /**
     * Handler of the newest upload; an older handler compares itself with this and drops its
     * messages once it has been replaced.
     */
    private static Handler uploadHandler;
    /**
     * Shared by all uploads: set by cancel(), cleared at the start of each upload(), and checked
     * by the handler before every message.
     */
    private static boolean cancelled;

    /**
     * Sets three stop signals: the flag silences the handler, stopped makes the thread abort
     * before the PUT, and the entity's own flag is set once the thread has built one. Before the
     * entity exists the null check skips that step, and the stopped check in the thread covers the
     * gap.
     */
    public static void cancel() {
        cancelled = true;
        uploadState.stopped = true;
        if (uploadState.progressEntity != null) {
            uploadState.progressEntity.cancelled = true;
        }
    }

    /**
     * Must be called on a thread with a Looper, such as the UI thread, because the handler binds
     * to the calling thread's Looper and every callback on menu, progress and activity runs there.
     * Returns at once; the network work runs in a new thread.
     */
    public static void upload(final RecorderMenuView menu, final String authToken, final String title,
            final String description, final ProgressTask progress) {

        final Activity activity = menu.activity;

        // Reset before the handler is built, so a cancel of an earlier upload does not swallow
        // this upload's messages. Each upload gets its own state, so an earlier upload's thread
        // stays stopped, and a cancel from now on reaches this one even before its transfer.
        cancelled = false;
        final YouTubeHelper state = uploadState = new YouTubeHelper();

        // A local class so it captures menu, activity, progress, title and description; messages
        // from the upload thread arrive here in the order they were sent.
        class UploadHandler extends Handler {
            /**
             * Lets only the first of error or finished show its result; the synchronized blocks
             * keep the check and the set together.
             */
            private boolean finished;
            private Thread uploadThread;
            /**
             * Byte total from message 7, used as the denominator for later percentages.
             */
            private double totalSize;

            @Override
            public final void handleMessage(final Message msg) {
                // Check for cancellation
                if (cancelled || this != uploadHandler) {
                    // Once cancelled or replaced by a newer upload's handler, every message is
                    // dropped, including error and finished, so no dialog or after-upload menu
                    // appears.
                    return;
                }

                switch (msg.what) {
                    case 2:
                        // onInit
                        break;
                    // The Float from the listener's onStart widens into the double total.
                    case 7:
                        // onStart
                        totalSize = (Float) msg.obj;
                        break;
                    case 14:
                        this.totalSize = (Integer) msg.obj;
                        progress.setProgress(this.totalSize);
                        break;
                    // Turns bytes sent into a percentage, e.g. 2,500,000 of 10,000,000 bytes gives
                    // 25.0.
                    case 4:
                        // onProgress
                        progress.onProgress(((Float) msg.obj) * 100.0 / totalSize);
                        break;
                    case 1:
                        progress.onProgress(((Float) msg.obj) * 100.0 / totalSize);
                        break;
                    // Shows the failure text carried in msg.obj, then resets the progress display.
                    case 3:
                        // Error
                        synchronized (this) {
                            if (!finished) {
                                finished = true;

                                // Error dialog
                                AppUtils.showMessageOnUiThread(activity, (String) msg.obj);

                                progress.onReset();
                            }
                        }
                        break;
                    case 5:
                        // Finished
                        FlurryHelper.logEvent("ShareMenuCompleted", "video", "youtube");

                        synchronized (this) {
                            if (!finished) {
                                finished = true;

                                String videoId = (String) msg.obj;
                                String watchUrl = getWatchUrl(videoId);

                                AfterUploadMenu afterUploadMenu = new AfterUploadMenu(menu, title, description, videoId, watchUrl);

                                menu.overlay = afterUploadMenu;

                                progress.onStart();
                            }
                        }

                        // Sits outside the finished guard, so it runs for each finished message
                        // that passes the cancel check.
                        TalkingFriendsApplication.getMainProxy().createDialog(-26, null);
                        break;
                }
            }
        }

        // Init upload handler. The thread posts to this one, never to a later upload's.
        final Handler handler = uploadHandler = new UploadHandler();

        // Init upload listener
        HandlerProgressListener listener = new HandlerProgressListener(handler);

        // Run upload in new thread
        final Thread uploadThread = new Thread() {
            // Order of work: message 2, the metadata request, the Location check, the PUT of the
            // file, then message 5 with the id. A missing Location header or any exception sends
            // message 3 with the failure string instead.
            public final void run() {
                // Init
                handler.sendMessage(handler.obtainMessage(2));

                try {
                    File movie = TalkingFriendsApplication.getMovieFile();
                    String file = movie.getAbsolutePath();

                    // Create metadata
                    String movieTags = TalkingFriendsApplication.metaKeywords;
                    // Addon ids joined by commas and descriptions joined by comma-space; both stay
                    // empty when there is no manager or no addon.
                    String addonIds = "";
                    String addonNames = "";
                    AddOnManager addOnManager = TalkingFriendsApplication.getMainProxy().getAddonManager();
                    if (addOnManager != null) {
                        // Add to metadata added addons
                        List<AddOn> addOns = addOnManager.getAddOns();
                        if (addOns != null && !addOns.isEmpty()) {
                            for (AddOn addOn : addOns) {
                                addonIds += (addOn.getId() + ",");
                                addonNames += (addOn.getDescription() + ", ");
                            }
                            // Strips the trailing separator: ids 3 and 7 give 3,7, and names A and
                            // B give A, B. This runs only for a non-empty list, so each string is
                            // long enough to cut.
                            addonIds = addonIds.substring(0, addonIds.length() - 1);
                            addonNames = addonNames.substring(0, addonNames.length() - 2);
                        }
                    }
                    // Uses the same ", " separator that the tags split below uses, so each addon
                    // name becomes its own tag.
                    if (!addonNames.equals("")) {
                        movieTags += ", " + addonNames;
                    }

                    // Create metadata
                    JSONObject json = new JSONObject();

                    JSONObject snippet = new JSONObject();
                    snippet.put("title", title);
                    // Newlines in the description become spaces before it goes into the snippet.
                    snippet.put("description", description.replace("\n", " "));
                    json.put("snippet", snippet);

                    // Tags are the comma-space separated pieces of movieTags, e.g. a, b, Hat gives
                    // three tags.
                    List<String> tagsList = Arrays.asList(movieTags.split(", "));
                    snippet.put("tags", new JSONArray(tagsList));
                    snippet.put("category", "Entertainment");

                    JSONObject status = new JSONObject();
                    status.put("privacyStatus", "public");
                    status.put("embeddable", true);
                    status.put("license", "youtube");
                    json.put("status", status);

                    // Create headers
                    Map<String, String> headers = new TreeMap<String, String>();
                    // Headers for the session request: the bearer token, the JSON body type, and
                    // the size and type of the video that follows.
                    headers.put("Authorization", "Bearer " + authToken);
                    headers.put("Content-Type", "application/json; charset=UTF-8");
                    // Length of the movie in bytes, read from the file on disk.
                    headers.put("X-Upload-Content-Length", "" + new File(file).length());
                    headers.put("x-upload-content-type", "video/mp4");

                    // Send metadata to resumable upload URI
                    HttpResponse response = HttpHelper.executeRequest(
                            YouTubeHelper.toServer("https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&part=snippet,status,contentDetails"),
                            json.toString(), false, FunNetworks.getClientId(), new StringBuilder(), headers);

                    // The resumable protocol returns the session URI in the Location header;
                    // without it nothing is uploaded and message 3 is sent.
                    Header header = response.getFirstHeader("Location");
                    if (header != null) {
                        // Get URI for the upload
                        String uploadUrl = header.getValue();

                        // Upload the file with progress reporting
                        HttpClient client = new DefaultHttpClient();
                        // Makes the client use HTTP/1.1 for the PUT.
                        client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                        HttpPut put = new HttpPut(uploadUrl);
                        // Stored in the shared state before the stopped check, so a cancel() after
                        // this point can also flag the entity.
                        state.progressEntity = new ProgressFileEntity(new File(file), "video/mp4", listener);
                        // A cancel() that lands during the metadata request aborts here, before any
                        // bytes are sent.
                        if (state.stopped) {
                            throw new ProgressFileEntity.UploadCancelledException();
                        }
                        put.setEntity(state.progressEntity);
                        put.setHeader("Authorization", "Bearer " + authToken);
                        // Blocks until the whole file is sent, then reads the body as text; if the
                        // JSON has no id, getString throws and the thread ends with message 3.
                        String uploadResponse = YouTubeHelper.readStream(client.execute(put).getEntity().getContent());

                        // Get unique ID and create Youtube links
                        JSONObject jsonResponse = new JSONObject(uploadResponse);
                        String id = jsonResponse.getString("id");

                        // Records the upload with the addon ids, the watch link and the raw
                        // response before the handler is told that it finished.
                        TalkingFriendsApplication.uploadVideo(activity, "YouTube", addonIds, getWatchUrl(id), uploadResponse);

                        // Send final message 5 - finished
                        handler.sendMessage(handler.obtainMessage(5, id));
                    } else {
                        // Send message 3 - error
                        handler.sendMessage(handler.obtainMessage(3, activity
                                .getString(AppResources.String.yt_upload_failed)));
                    }
                } catch (ProgressFileEntity.UploadCancelledException e) {
                    // Do nothing
                } catch (Exception e) {
                    // Send message 3 - error
                    handler.sendMessage(handler.obtainMessage(3, activity
                            .getString(AppResources.String.yt_upload_failed)));
                }
            }
        };
        ((UploadHandler) uploadHandler).uploadThread = uploadThread;
        uploadThread.start();
    }

    /**
     * Builds the public watch link from a video id by plain concatenation.
     */
    public static String getWatchUrl(String id) {
        return "http://www.youtube.com/watch?v=" + id;
    }

    // Progress listener for resumable uploads
    static final class HandlerProgressListener implements com.ixtenix.util.ProgressListener {
        /**
         * Handler of the upload that created this listener, so an old transfer's progress goes to
         * its own handler, which drops it once replaced.
         */
        private Handler handler;

        public HandlerProgressListener(Handler handler) {
            this.handler = handler;
        }

        /**
         * Boxes the byte count as a Float because the handler casts msg.obj to Float for message
         * 4.
         */
        @Override
        public final void onProgress(final float progress) {
            // Send message 4 - progress
            handler.sendMessage(handler.obtainMessage(4, Float.valueOf(progress)));
        }

        /**
         * Sends the total size as message 7, which the handler keeps for later percentages.
         */
        @Override
        public final void onStart(final float totalSize) {
            // Send message 7 - start
            handler.sendMessage(handler.obtainMessage(7, Float.valueOf(totalSize)));
        }
    }
}
