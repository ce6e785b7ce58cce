/*
 * Posted to the UI thread when the refresh response lacks a token or expiry, and it forces web
 * sign-in.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

final class ReloadFormRunnable implements Runnable {
    final TokenRefreshThread thread;

    ReloadFormRunnable(TokenRefreshThread thread) {
        this.thread = thread;
    }

    public void run() {
        thread.uploadView.showAuthorization(true, null);
    }
}
