/*
 * Pause controller that soft-pauses the main proxy and keeps a lazily loaded image in step.
 * Pausing may load the image, soft-pauses the proxy and registers this handler with it as a
 * callback. Resuming may unload the image, soft-resumes the proxy and unregisters the handler.
 * Lifecycle onPause and onResume run both paths with the image left alone and the proxy paused or
 * resumed, while a back press resumes and unloads the image.
 */
package com.ixtenix.talkingfriends;

import com.ixtenix.funnetworks.ui.LazyImage;

public final class SoftPauseHandler extends BaseGameController {
    private LazyImage dialog;
    private PauseCallback pauseCallback;
    private ResumeCallback resumeCallback;

    public SoftPauseHandler(LazyImage dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean isPausable() {
        return true;
    }

    @Override
    public final boolean isResumable() {
        return true;
    }

    @Override
    public final boolean onBackPressed() {
        // Returns false where the base returns true, after resuming and unloading the image.
        super.onBackPressed();
        resumeGame(true, true);
        return false;
    }

    @Override
    public final void onPause() {
        pauseGame(false, true);
    }

    /**
     * @param isAutoPause Whether the engine will be paused.
     */
    public final void pauseGame(boolean hideIfPossible, boolean isAutoPause) {
        super.onPause();
        // With hideIfPossible, an already loaded image ends the call before any pause or
        // registration; otherwise the image is loaded first.
        if (hideIfPossible) {
            if (dialog.loaded) {
                return;
            } else {
                dialog.load();
            }
        }
        if (isAutoPause) {
            TalkingFriendsApplication.getMainProxy().softPause();
        }
        TalkingFriendsApplication.getMainProxy().addCallback(this);
    }

    @Override
    public final void onResume() {
        resumeGame(false, true);
    }

    /**
     * @param hasFullEngine Whether the engine has to be resumed.
     */
    public final void resumeGame(boolean showIfPossible, boolean hasFullEngine) {
        super.onResume();
        // With showIfPossible, only a loaded image is unloaded; if it is not loaded, the call
        // returns before resuming or unregistering.
        if (showIfPossible) {
            if (dialog.loaded) {
                dialog.unload();
            } else {
                return;
            }
        }
        if (hasFullEngine) {
            if (resumePending) {
                TalkingFriendsApplication.getMainProxy().softResume();
            } else {
                TalkingFriendsApplication.getMainProxy().softResume();
            }
            // resumePending, which suspendEngine sets, is cleared after the soft resume.
            resumePending = false;
        }
        TalkingFriendsApplication.getMainProxy().removeCallback(this);
    }

    public interface PauseCallback {
    }

    public interface ResumeCallback {
    }
}
