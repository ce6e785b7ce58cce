package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.view.View;

import com.ixtenix.youtube.YouTubeHelper;

/**
 * Runs on the UI thread after sign-in succeeds. It shows the upload form when there is no channel
 * to subscribe to. Otherwise it closes the menu and subscribes on a worker thread.
 */
final class ShowUploadStatusRunnable implements Runnable {
    final YouTubeUploadView uploadView;

    ShowUploadStatusRunnable(YouTubeUploadView uploadView) {
        this.uploadView = uploadView;
    }

    public void run() {    
        
        if (uploadView.subscribeChannelId == null) {
            uploadView.formScrollView.setVisibility(View.VISIBLE);
            uploadView.webView.setVisibility(View.GONE);
        } else {
            
            uploadView.host.handleBack();
            
            new Thread() {
                @Override
                public void run() {
                    final boolean success = YouTubeHelper.subscribeToChannel(uploadView.subscribeChannelId, uploadView.accessToken);
                    
                    uploadView.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The subscription result is delivered as an event on the UI thread.
                            uploadView.host.getMainProxy().sessionBus.fireWithData(-153, Boolean.valueOf(success));
                        }
                    });
                }
            }.start();
        }
    }
}
