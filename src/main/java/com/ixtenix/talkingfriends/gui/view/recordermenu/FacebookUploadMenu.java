/*
 * Uploads the recorded video to Facebook and drives the progress and after-upload overlays.
 * isLoadable asks for a Facebook login, creates one ProgressTask, and wires the upload button,
 * whose click hides this page, shows the converting menu and calls uploadVideo. uploadVideo posts
 * a UI-thread Handler through which the SDK callbacks report progress, success or error. On
 * success it installs a new AfterUploadMenu as menuHost.overlay before the task's onStart
 * configures it for Facebook. The static uploadCancelled flag, set by cancelUpload, makes that
 * handler drop every later message.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.ixtenix.funnetworks.grid.GridLoader;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.view.FacebookPublishHelper;
import com.ixtenix.talkingfriends.progress.ProgressTask;
import com.ixtenix.util.AppUtils;

/**
 * {@link View} overlay for uploading the video to Facebook.
 *
 */
public class FacebookUploadMenu extends RecorderMenuPage {

    public static final String TAG = FacebookUploadMenu.class.getName();

    /**
     * Used while uploading to cancel the upload.
     */
    private static boolean uploadCancelled = false;

    /**
     * Prefilled on every load with the "video"/"FB" promo text and sent as the video description.
     */
    EditText commentField;
    private Button uploadButton;

    /**
     * Created on the first load that passes the login check and reused by later uploads.
     */
    ProgressTask uploadListener;

    Activity activity;
    /**
     * Set true when the upload button is clicked and false in onStart, onStop and onReset; read
     * through isUploading.
     */
    protected boolean uploadInProgress = false;

    RecorderMenuView menuHost;

    public FacebookUploadMenu(RecorderMenuView menuHost) {

        this.menuHost = menuHost;

        activity = menuHost.activity;
        view = activity.findViewById(AppResources.Id.recorderMenuFacebookInclude);
        commentField = (EditText) activity.findViewById(AppResources.Id.recorderMenuFacebookCommentTextField);
        iconResId = AppResources.Drawable.recorder_menu_button_icon_facebook_large;
    }

    @Override
    protected final boolean isLoadable() {

        // Without a ready session the page refuses to load; the callback only dismisses the back
        // callback and sets animationPlaying.
        boolean loggedIn = FacebookPublishHelper.requestLogin(activity, new FacebookPublishHelper.LoginCallback() {
            @Override
            public void onSessionReady() {

                menuHost.backCallback.dismiss();
                menuHost.animationPlaying = true;
            }
        });

        if (!loggedIn) {
            return false;
        }

        if (uploadListener == null) {

            // These callbacks run from the upload handler on the UI thread. onStart fires after
            // message 5 has stored the new AfterUploadMenu in menuHost.overlay, so it configures
            // that fresh overlay.
            uploadListener = new ProgressTask() {

                @Override
                public void onStart() {
                    super.onStart();

                    uploadInProgress = false;

                    menuHost.convertingMenu.unload();

                    AfterUploadMenu afterMenu = menuHost.overlay;
                    afterMenu.youTubeIcon.setVisibility(View.GONE);
                    // The visible Facebook icon makes the after-upload overlay leave out Facebook
                    // targets when it builds its buttons.
                    afterMenu.facebookIcon.setVisibility(View.VISIBLE);
                    afterMenu.buttonsLayout.setVisibility(View.VISIBLE);
                    afterMenu.shareLinkLayout.setVisibility(View.VISIBLE);
                    afterMenu.messageText.setText(AppResources.String.fb_uploaded_message);
                    afterMenu.load();
                    afterMenu.mainProxy.createDialog(-26, null);
                }

                @Override
                public void onProgress(double percentage) {
                    // The handler has already scaled the value to 0–100.
                    menuHost.convertingMenu.setPercentage(percentage);
                }

                @Override
                public void onStop() {
                    super.onStop();

                    uploadInProgress = false;

                    menuHost.convertingMenu.unload();
                }

                @Override
                public void onReset() {

                    super.onReset();

                    uploadInProgress = false;

                    // The error path hides the progress overlay and this page, then returns to the
                    // main menu.
                    menuHost.convertingMenu.unload();
                    unload();
                    menuHost.showMainMenu();
                }
            };
        }

        // The click listener is attached again on every load because isUnloadable removes it.
        uploadButton = (Button) view.findViewById(AppResources.Id.recorderMenuFacebookUploadButton);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Order on click: hide this page, show the labelled progress overlay, start the
                // status task, mark the upload as in progress, then upload with the current
                // comment text.
                unload();

                menuHost.convertingMenu.setProgressLabel(AppResources.String.recorder_menu_uploading_video_to_facebook);
                menuHost.convertingMenu.load();

                ThreadUtil.startTask(activity, getUploadStatusText());

                uploadInProgress = true;

                uploadVideo(menuHost, commentField.getText().toString(), uploadListener);
            }
        });

        // Default comment text.
        commentField.setText(GridLoader.promoText(activity, "video", "FB"));

        view.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    protected final boolean isUnloadable() {

        // Clears the listener so the hidden button does not start another upload.
        uploadButton.setOnClickListener(null);
        view.setVisibility(View.GONE);
        menuHost.animationPlaying = false;
        
        return true;
    }

    public final boolean isUploading() {
        return uploadInProgress;
    }

    /**
     * Uploads the recorded video to Facebook and reports the progress to the given task.
     */
    public static void uploadVideo(final RecorderMenuView menuHost, final String description, ProgressTask progressTask) {

        // Static, so it reads the activity and the overlays only through the given menuHost.
        final Activity activity = menuHost.activity;

        final ProgressTask progressListener = progressTask;
        // Need to hop on the UI thread!
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Each upload starts uncancelled; after cancelUpload the handler ignores every
                // message, including success and error, so the task gets no further callbacks.
                uploadCancelled = false;

                // We'll need this thing to operate on the UI thread.
                final Handler handler = new Handler() {

                    // Belongs to the handler, which is created inside runOnUiThread and so bound
                    // to the UI thread's looper. Message 1 sets it, and message 2 divides by it.
                    private double totalSize;

                    @Override
                    public void handleMessage(Message msg) {
                        // Cancellation is checked per message, so it also takes effect during an
                        // upload that is already running.
                        if (uploadCancelled) {
                            // Early return.
                            return;
                        }
                        // Use "uploadCancelled" flag to break the process of uploading
                        switch (msg.what) {
                            // Message codes: 1 carries the total size, 2 the bytes sent, 3 stops,
                            // 4 carries an error text, and 5 carries the video URL.
                            case 1:
                                // onProgress passes the long counts through Math.round(float),
                                // which yields Integer objects, and these casts depend on that.
                                totalSize = (Integer) msg.obj;
                                // start progress indicator
                                progressListener.setProgress(totalSize);
                                break;

                            case 2:
                                double sentCounter = (Integer) msg.obj;
                                // For example, 500000 bytes sent of a 2000000 total gives
                                // 100*500000/2000000 = 25.
                                progressListener.onProgress((100 * sentCounter) / totalSize);
                                break;

                            case 3:
                                progressListener.onStop();
                                break;
                            case 4:
                                // Show some error message.
                                AppUtils.showMessageOnUiThread(activity, (String) msg.obj);
                                // The error text is shown first, then onReset tears down the
                                // progress overlay and returns to the main menu.
                                progressListener.onReset();
                                break;
                            case 5:
                                String videoUrl = (String) msg.obj;

                                // Create the after-upload overlay with the video link and notify the listener.
                                AfterUploadMenu afterMenu = new AfterUploadMenu(menuHost, null, description, null, videoUrl);
                                menuHost.overlay = afterMenu;

                                progressListener.onStart();
                                break;
                        }
                    }
                };

                try {
                    // Uploads the movie file with the active session; the callbacks run on the
                    // SDK's thread and only post messages to the handler.
                    Request uploadRequest = Request.newUploadVideoRequest(Session.getActiveSession(),
                            TalkingFriendsApplication.getMovieFile(), new Request.OnProgressCallback() {
                        @Override
                        public void onCompleted(Response response) {

                            GraphObject graphObject = response.getGraphObject();

                            if (response.getError() == null && graphObject != null && graphObject.getProperty("id") != null) {
                                String facebookVideoUrl = "https://www.facebook.com/" + "video.php?v=" + graphObject.getProperty("id");
                                handler.sendMessage(handler.obtainMessage(5, facebookVideoUrl));
                            } else {
                                // Prefers the SDK's error text and otherwise uses the app's
                                // generic upload-failed string.
                                handler.sendMessage(handler.obtainMessage(4, response.getError() != null ? response.getError().getErrorMessage()
                                        : activity.getString(AppResources.String.fb_upload_failed)));
                            }
                        }

                        @Override
                        public void onProgress(long recvd, long total) {
                            // Each progress tick sends the total before the sent count, so
                            // totalSize is set before the first percentage is computed.
                            handler.sendMessage(handler.obtainMessage(1, Math.round(total)));
                            handler.sendMessage(handler.obtainMessage(2, Math.round(recvd)));
                        }
                    });

                    Bundle postParams = uploadRequest.getParameters();
                    // The title comes from promo text, and newlines in the description are
                    // replaced with spaces before the async request starts.
                    postParams.putString("title", GridLoader.promoText(activity, "video", "VIDEOTITLE"));
                    postParams.putString("description", description.replace("\n", " "));
                    uploadRequest.executeAsync();
                } catch (Exception e) {
                    // A failure while building or starting the request goes down the same error
                    // path as a failed response.
                    handler.sendMessage(handler.obtainMessage(4, e.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * The status line shown while the video goes up to Facebook.
     */
    private String getUploadStatusText() {
        return menuHost.activity.getString(AppResources.String.fb_uploading);
    }

    public static void cancelUpload() {
        // Static, so it affects whatever upload's handler is currently live.
        uploadCancelled = true;
    }
}
