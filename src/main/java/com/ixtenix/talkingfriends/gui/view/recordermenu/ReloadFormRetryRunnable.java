/*
 * Posted to the UI thread when the token refresh throws, and it forces a new web sign-in.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

final class ReloadFormRetryRunnable implements Runnable {
    final TokenRefreshThread thread;

    ReloadFormRetryRunnable(TokenRefreshThread thread) {
        this.thread = thread;
    }

    public void run() {
        thread.uploadView.showAuthorization(true, null);
    }
}
