/*
 * Helpers for YouTube sign-in and subscription calls. toServer rewrites service URLs onto a
 * configured server, and subscribeToChannel uses it to build its request URL. subscribeToChannel
 * then sends the subscription and reads the JSON reply. getYoutubeAuthState decides from stored
 * preferences whether a sign-in is needed and returns any stored refresh token. readStream joins a
 * stream's lines into one string.
 */
package com.ixtenix.youtube;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.R;
import com.ixtenix.util.ProgressFileEntity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public final class YouTubeHelper {
	
    public volatile boolean stopped = false;
    public ProgressFileEntity progressEntity;

    /**
     * The hosts of YouTube's sign-in and upload services that the "youtubeUrl" setting stands for.
     */
    private static final String[] serviceHosts = { "accounts.google.com", "gdata.youtube.com", "www.googleapis.com",
            "m.youtube.com" };

    /**
     * Points a URL of YouTube's sign-in or upload services at the server of the setting: the
     * "youtubeUrl" entry of the "prefs" file, else the string resource youtube_url ("http://host:port");
     * an empty setting keeps the hosts as written.
     */
    public static String toServer(String url) {
        Context context = TalkingFriendsApplication.getInstance();
        String server = null;
        if (context != null) {
            server = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("youtubeUrl", null);
            if (server == null) {
                server = context.getString(R.string.youtube_url);
            }
        }
        // A null setting occurs only when there is no application context.
        if (server == null || server.trim().length() == 0) {
            return url;
        }
        server = server.trim().replaceAll("/+$", "");
        for (String host : serviceHosts) {
            // String.replace changes every occurrence, and both the https and http forms of each
            // host are rewritten.
            url = url.replace("https://" + host, server).replace("http://" + host, server);
        }
        return url;
    }

    /**
     * Line terminators are dropped, so multi-line text comes back joined without separators. Bytes
     * are read in the platform's default charset, and the stream is closed after reading.
     */
    public static String readStream(InputStream is) throws IOException {
       StringBuilder sb = new StringBuilder();
       BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1000);
       for (String line = reader.readLine(); line != null; line = reader.readLine()) {
           sb.append(line);
       }
       is.close();
       return sb.toString();
    }
    
    public static Pair<Boolean, String> getYoutubeAuthState(Context context) {
		SharedPreferences preferences;
		boolean credentialsMissing = false;
		boolean needsLogin = true;
		String refreshToken = null;
		preferences = context.getSharedPreferences("prefs",Context.MODE_PRIVATE);
		String username = preferences.getString("youtubeUsername", null);
		try {
    			// The stored long is compared with the current time as an expiry timestamp, and -1
    			// means none is stored.
    			long ts = preferences.getLong("youtubePassword", -1);
    			if (username == null || ts == -1) {
    				credentialsMissing = true;
    			}
    			// With no timestamp or one not yet passed, a login is needed only if the username
    			// or timestamp is missing. Once the timestamp has passed, a login is avoided only
    			// if a refresh token is stored. For example, a username with an expired timestamp
    			// and no token returns (true, null).
    			if (ts == -1 || System.currentTimeMillis() <= ts) {
    				needsLogin = credentialsMissing;
    			} else {
    				refreshToken = preferences.getString("youtubeRefreshToken", null);
    				if (refreshToken != null) {
    					needsLogin = credentialsMissing;
    				}
    			}
		} catch (Exception e) {}
		return new Pair<>(needsLogin, refreshToken);
    }
    
    public static boolean subscribeToChannel(String channelId, String accessToken) {
        try {
            int status;

            InputStream is = null;
            int ret = 0;
            byte[] buf = null;
            ByteArrayOutputStream bos = null;
            
            // Builds the body {"snippet":{"resourceId":{"channelId":...}}}.
            JSONObject channelIdJSON = new JSONObject();
            channelIdJSON.put("channelId", channelId);
            JSONObject resourceIdJSON = new JSONObject();
            resourceIdJSON.put("resourceId", channelIdJSON);
            JSONObject contentJSON = new JSONObject();
            contentJSON.put("snippet", resourceIdJSON);
            
            String subscribeURL = toServer("https://www.googleapis.com/youtube/v3/subscriptions?part=snippet");

            TreeMap<String, String> headers = new TreeMap<String, String>();
            headers.put("Authorization", "Bearer " + accessToken);
            headers.put("Content-Type", "application/json; charset=UTF-8");
            
            StringBuilder resultCode = new StringBuilder();
            HttpResponse response = HttpHelper.executeRequest(subscribeURL, contentJSON.toString(), false, FunNetworks.getClientId(), resultCode, headers);
            status = response.getStatusLine().getStatusCode();
            bos = new ByteArrayOutputStream(4096);
            buf = new byte[4096];

            if (response.getEntity() != null) {
                is = response.getEntity().getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // A gzip-encoded body is unwrapped before reading; any other encoding is read as
                // is.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
                BufferedInputStream bufis = new BufferedInputStream(is,4096);
                try {
                    while ((ret = bufis.read(buf)) != -1) {
                        bos.write(buf,0,ret);
                    }
                } finally {
                    bufis.close();
                }
            } else {
                // A reply without a body counts as failure whatever the status.
                bos.close();
                return false;
            }
            
            JSONObject responseJson = null;
            try {
                bos.close();
                // The body has to parse as JSON even for a success status; otherwise the method
                // returns false.
                responseJson = new JSONObject(bos.toString("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            
            if (status >= 200 && status < 300) {
                return true;
            } else if (status == 400) {
                String error = responseJson.getJSONObject("error").getJSONArray("errors").getJSONObject(0).getString("reason");
                if (error.equals("subscriptionDuplicate"))
                    return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
