/*
 * Trades a saved refresh token for a new access token on a worker thread, then hands the result
 * back to the UI thread. It writes the token into the view's shared accessToken field, stores it
 * with an absolute expiry time in the "prefs" file, and posts ShowUploadStatusRunnable. A missing
 * value or any exception instead posts a runnable that restarts web sign-in.
 * YouTubeUploadView.showAuthorization starts it after putting a loading page in the WebView.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.youtube.YouTubeHelper;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class TokenRefreshThread extends Thread {
    final YouTubeUploadView uploadView;
    final String refreshToken;

    TokenRefreshThread(YouTubeUploadView uploadView, String refreshToken) {
        this.uploadView = uploadView;
        this.refreshToken = refreshToken;
    }

    @Override
    public void run() {
        try {
            Map<String, String> headers = new TreeMap<String, String>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            // Form-encoded body, with each value URL-encoded so that characters such as & or = in
            // a token cannot split the fields.
            String body =
                    "client_id=" + URLEncoder.encode(TalkingFriendsApplication.googleClientId) +
                    "&client_secret=" + URLEncoder.encode(TalkingFriendsApplication.googleClientSecret) +
                    "&refresh_token=" + URLEncoder.encode(refreshToken) +
                    "&grant_type=refresh_token";
            JSONObject json = HttpHelper.requestJson(YouTubeHelper.toServer("https://accounts.google.com/o/oauth2/token"), body, false, FunNetworks.getUserAgent(), new StringBuilder(), false, headers);

            // Written from this worker thread, and the UI thread reads it later when the upload
            // starts.
            uploadView.accessToken = json.getString("access_token");
            String expiresIn = json.getString("expires_in");

            if (uploadView.accessToken == null || expiresIn == null) {
                uploadView.activity.runOnUiThread(new ReloadFormRunnable(this));
                return;
            }

            // Store to prefs
            SharedPreferences.Editor editor = uploadView.activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE).edit();
            editor.putString("youtubeUsername", uploadView.accessToken);
            // expires_in is in seconds, so it becomes an absolute time in milliseconds: "3600"
            // gives the current time plus 3,600,000.
            editor.putLong("youtubePassword", Long.parseLong(expiresIn) * 1000 + System.currentTimeMillis());
            editor.commit();

            uploadView.activity.runOnUiThread(new ShowUploadStatusRunnable(uploadView));

        } catch (Exception e) {
            uploadView.activity.runOnUiThread(new ReloadFormRetryRunnable(this));
        }
    }
}
