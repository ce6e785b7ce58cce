/*
 * Recorder menu page that gets YouTube access, either by OAuth sign-in in a WebView or from a
 * saved refresh token, then shows a title and description form whose button starts the upload.
 * isLoadable reads the saved access token and auth state and passes them to showAuthorization,
 * which picks the form, a refresh thread or the sign-in page. OAuthWebViewClient catches the
 * localhost redirect, exchanges the code on a worker thread and checks the account feed. If the
 * channel is still incomplete, the page parks the tokens in pendingTokens until the channel
 * creation page finishes. accessToken, pendingTokens and the two handled flags are shared between
 * the UI thread and those worker threads.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.grid.GridLoader;
import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.share.YouTubeUploader;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.progress.ProgressTask;
import com.ixtenix.util.AppUtils;
import com.ixtenix.youtube.YouTubeHelper;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * YouTube upload page.
 *
 */
public final class YouTubeUploadView extends RecorderMenuPage {
    // Upload progress listener
    ProgressTask uploadListener;
    
    // Host
    RecorderMenuView host;
    
    // Android control references
    AlertDialog alertDialog;
    Activity activity;
    ScrollView formScrollView;
    WebView webView;
    EditText titleField;
    EditText descriptionField;
    
    //google publish
    Button uploadButton;
    
    //is a video being uploaded
    protected boolean uploading = false;
    
    //while authorizing
    boolean authHandled = false;
    /**
     * Each flag makes its branch of onPageFinished act once per sign-in even if the same page
     * finishes again; showAuthorization clears both before loading the sign-in page.
     */
    boolean channelHandled = false;
    
    /**
     * When non-null, ShowUploadStatusRunnable closes the menu and subscribes to this channel
     * instead of showing the form.
     */
    String subscribeChannelId = null;
    
    //working vars
    String accessToken;
    /**
     * first holds the refresh token (may be null), second the expires_in seconds; set only when
     * channel creation is needed and read when that page finishes.
     */
    Pair<String, String> pendingTokens;

    /**
     * Constructs YouTubeUploadView for the given host.
     *
     * @param host host
     */
    public YouTubeUploadView(RecorderMenuView host) {
        this.host = host;
        activity = host.activity;
        // The page root is an included layout found in the activity, and all later field lookups
        // search inside it.
        view = activity.findViewById(AppResources.Id.recorderMenuYouTubeInclude);

        webView = (WebView)getView().findViewById(AppResources.Id.youTubeWeb);
        formScrollView = (ScrollView)getView().findViewById(AppResources.Id.youTubeForm);
        
        titleField = (EditText) getView().findViewById(AppResources.Id.recorderMenuYouTubeTitle);
        descriptionField = (EditText) getView().findViewById(AppResources.Id.recorderMenuYouTubeDescription);
        
        iconResId = AppResources.Drawable.recorder_menu_button_icon_youtube_large;
    }

    /**
     * Chooses one of three paths: force false with no refresh token shows the form directly; a
     * refresh token shows a loading page and starts TokenRefreshThread; force true without a token
     * loads the Google sign-in page. Either way it then rebinds the upload button and description
     * listeners, which isUnloadable removes again.
     */
    void showAuthorization(boolean force, String refreshToken) {
        
        // Created once and reused across reloads. Every callback clears uploading and unloads the
        // converting menu, so the upload button can be used again.
        if (uploadListener == null) {
            uploadListener = new ProgressTask() {
                @Override
                public void onProgress(double p) {
                    host.convertingMenu.setPercentage(p);
                }

                @Override
                public void onStart() {
                    super.onStart();
                    uploading = false;
                    host.convertingMenu.unload();
                    // Only the start callback shows the overlay message; stop and reset instead
                    // reload the page while keeping the typed description.
                    host.overlay.showUploadedMessage();                    
                }

                @Override
                public void onStop() {
                    super.onStop();
                    uploading = false;
                    host.convertingMenu.unload();
                    YouTubeUploadView.this.restoreDescription();
                }

                @Override
                public void onReset() {
                    super.onReset();
                    uploading = false;                    
                    host.convertingMenu.unload();
                    YouTubeUploadView.this.restoreDescription();
                }
            };
        }

        // Example: state (false, null) from isLoadable shows the form and relies on the
        // accessToken just read from prefs.
        if (!force && refreshToken == null) {
            formScrollView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {          
            // Cleared so the redirect and channel-creation pages of this new sign-in are handled
            // even if an earlier sign-in already set them.
            authHandled = false;
            channelHandled = false;
            
            webView.setVisibility(View.VISIBLE);
            formScrollView.setVisibility(View.GONE);
            
            webView.getSettings().setJavaScriptEnabled(true);
            // A new client each time, with JavaScript on so the sign-in page and the injected
            // width script can run.
            webView.setWebViewClient(new OAuthWebViewClient());

            
            if (refreshToken == null) {
                webView.loadUrl(YouTubeHelper.toServer(String.format("https://accounts.google.com/o/oauth2/auth?client_id=%s&redirect_uri=%s&response_type=code&scope=https://www.googleapis.com/auth/youtube+https://www.googleapis.com/auth/youtube.upload+https://www.googleapis.com/auth/youtubepartner", TalkingFriendsApplication.googleClientId, "http://localhost")));
            } else {
                // Placeholder text while the refresh thread works; that thread later shows the
                // form or restarts sign-in.
                webView.loadDataWithBaseURL(null, activity.getString(AppResources.String.loading), "text/html", "UTF-8", null);
                (new TokenRefreshThread(this, refreshToken)).start();
            }
            
            // Hold focus
            webView.requestFocus(View.FOCUS_DOWN);
            // Only requests focus on down and up so the page's text fields can take keyboard
            // input, and it returns false so the WebView still handles the touch itself.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
        }
        
        // Looked up in the activity on every call and given a new listener, so repeated loads
        // never stack listeners.
        uploadButton = (Button) activity.findViewById(AppResources.Id.recorderMenuYouTubeUploadButton);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleField.getText().toString();
                String description = descriptionField.getText().toString();
                
                String fieldsMissingMsg = activity.getString(AppResources.String.yt_fields_missing_message);
                
                // A title of only spaces trims to "" and shows the missing-fields dialog without
                // uploading; the description may be empty.
                if(title == null || title.trim().equalsIgnoreCase("")){
                    alertDialog = AppUtils.showMessageDialog(activity, fieldsMissingMsg);
                    return;
                }
                ThreadUtil.hideKeyboard(activity, getView());
                
                // The page is closed before the converting menu opens, and that menu shows upload
                // progress through uploadListener.
                unload();
                
                host.convertingMenu.setProgressLabel(AppResources.String.recorder_menu_uploading_video_to_youtube);
                host.convertingMenu.load();
                
                // Stays true until uploadListener reports start, stop or reset.
                uploading = true;
                
                // Uses whatever accessToken holds, from prefs or from the latest sign-in or
                // refresh.
                YouTubeUploader.upload(host, accessToken, title, description, uploadListener);
                
            }});
        
        descriptionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// On Done, focus moves to the button to leave the text field; the button becomes
            	// focusable in touch mode only for that request.
            	if (actionId == EditorInfo.IME_ACTION_DONE){	
            		//It's the action we need. removing focus from edit text
            	    uploadButton.setFocusableInTouchMode(true);
            	    uploadButton.requestFocus();
            	    uploadButton.setFocusableInTouchMode(false);
            	}
                // Returning false lets the default editor action still run.
                return false;
            }});
        
    }
    
    /**
     * Reads the saved token before authorizing, so the direct-to-form path already has one, then
     * fills the fields with promo text and shows the page; it always reports the page as loadable.
     */
    @Override
    protected boolean isLoadable() {
        
        // Load credentials
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
        accessToken = prefs.getString("youtubeUsername", null);
        
        // Authorize
        Pair<Boolean, String> state = YouTubeHelper.getYoutubeAuthState(activity);
        // state.first is passed as the force flag and state.second as the refresh token.
        showAuthorization(state.first, state.second);
        
        titleField.setText(GridLoader.getPromoText(activity, "video", "VIDEOTITLE"));
        descriptionField.setText(GridLoader.getPromoText(activity, "video", "YT"));
        
        view.setVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Hides the page and drops the listeners set in showAuthorization; always reports success.
     */
    @Override
    protected boolean isUnloadable() {
        
        view.setVisibility(View.GONE);
        uploadButton.setOnClickListener(null);
        descriptionField.setOnEditorActionListener(null);
        return true;
    }
    
    /**
     * Reacts to finished pages in three ways: the localhost redirect, the channel-creation-done
     * page, and any other page, which gets a layout tweak.
     */
    private final class OAuthWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, final String url) {
            if (url.startsWith("http://localhost")) {
                if (!authHandled) {
                    // Set before any work so a second finish of the redirect page cannot start a
                    // second code exchange.
                    authHandled = true;
                    
                    Uri info = Uri.parse(url);
                    final String error = info.getQueryParameter("error");
                    final String code = info.getQueryParameter("code");
                    
                    // Replaces the page loaded at the redirect address with loading text while the
                    // exchange runs.
                    webView.loadDataWithBaseURL(null, activity.getString(AppResources.String.loading), "text/html", "UTF-8", null);
                    
                    if (code == null) {
                        // access_denied, meaning the user declined, returns silently; any other
                        // error, or no error at all, shows the auth failure message first.
                        if (error == null || !error.equals("access_denied")) {
                            AppUtils.showMessageOnUiThread(activity, activity.getString(AppResources.String.yt_upload_failed_auth));
                        }
                        host.handleBack();
                        
                    } else {
                        // Network work runs off the UI thread; every result goes back through
                        // runOnUiThread.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Map<String, String> headers = new TreeMap<String, String>();
                                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                                    
                                    // The authorization code exchange must repeat the exact
                                    // redirect_uri used on the sign-in page.
                                    String body =
                                        "code=" + URLEncoder.encode(code) +
                                        "&client_id=" + URLEncoder.encode(TalkingFriendsApplication.googleClientId) +
                                        "&client_secret=" + URLEncoder.encode(TalkingFriendsApplication.googleClientSecret) +
                                        "&redirect_uri=" + URLEncoder.encode("http://localhost") +
                                        "&grant_type=authorization_code";
                                    JSONObject json = HttpHelper.requestJson(YouTubeHelper.toServer("https://accounts.google.com/o/oauth2/token"), body, false, FunNetworks.getUserAgent(), new StringBuilder(), false, headers);
                                    
                                    accessToken = json.getString("access_token");
                                    String expiresIn = json.getString("expires_in");
                                    String refreshToken = null;
                                    
                                    // Google may leave out refresh_token; then the key is not
                                    // written below, so any refresh token saved earlier stays in
                                    // prefs.
                                    if (json.has("refresh_token")) {
                                        refreshToken = json.getString("refresh_token");
                                    }
                                    
                                    if (accessToken == null || expiresIn == null) {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                AppUtils.showMessageOnUiThread(activity, activity.getString(AppResources.String.yt_upload_failed_auth));
                                                host.handleBack();
                                            } });
                                        return;
                                    }
                                    
                                    // Bearer auth plus the GData version header fetches the
                                    // signed-in user's profile entry as XML.
                                    Map<String, String> headers2 = new TreeMap<String, String>();
                                    headers2.put("Authorization", "Bearer " + accessToken);
                                    headers2.put("GData-Version", "2.1");
                                    String content = HttpHelper.requestText(YouTubeHelper.toServer("https://gdata.youtube.com/feeds/api/users/default"), null, false, FunNetworks.getUserAgent(), new StringBuilder(), false, headers2);
                                    
                                    // Retries once after 10 seconds if the service says
                                    // too_many_recent_calls; the second response is parsed
                                    // whatever it contains.
                                    if (content.contains("too_many_recent_calls")) {
                                        Thread.sleep(10000);
                                        content = HttpHelper.requestText(YouTubeHelper.toServer("https://gdata.youtube.com/feeds/api/users/default"), null, false, FunNetworks.getUserAgent(), new StringBuilder(), false, headers2);
                                    }
                                    
                                    XmlPullParser xpp = Xml.newPullParser();
                                    // With namespaces off, tag names keep their prefix, which is
                                    // why the loop can match the literal "yt:incomplete".
                                    xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                                    xpp.setInput(new ByteArrayInputStream(content.getBytes("UTF-8")), null);
                                    
                                    xpp.nextTag();
                                    // The root must be an entry element, otherwise the parser
                                    // throws and the catch shows the auth failure.
                                    xpp.require(XmlPullParser.START_TAG, null, "entry");
                                    
                                    int eventType = xpp.getEventType();
                                    boolean waitingForChannelCreation = false;
                                    
                                    // Scans every event until a yt:incomplete start tag or the end
                                    // of the document; finding the tag means the account has no
                                    // finished channel yet.
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("yt:incomplete")) {
                                            waitingForChannelCreation = true;
                                            break;
                                        }
                                        eventType = xpp.next();
                                    }
                                    
                                    if (waitingForChannelCreation) {
                                        // The access token remains in accessToken; the other
                                        // two values are saved only after channel creation
                                        // completes.
                                        pendingTokens = new Pair<String, String>(refreshToken, expiresIn);
                                        // The next parameter sends the page to
                                        // channel_creation_done when done, which the second branch
                                        // of onPageFinished catches.
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                webView.loadUrl(YouTubeHelper.toServer("https://m.youtube.com/create_channel?chromeless=1&next=/channel_creation_done"));
                                            } });
                                        return;
                                    }
                                    
                                    // Store to prefs
                                    SharedPreferences.Editor editor = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE).edit();
                                    editor.putString("youtubeUsername", accessToken);
                                    if (refreshToken != null) editor.putString("youtubeRefreshToken", refreshToken);
                                    // Example: expires_in "3600" stores the current time plus
                                    // 3,600,000 ms as the expiry.
                                    editor.putLong("youtubePassword", Long.parseLong(expiresIn) * 1000 + System.currentTimeMillis());
                                    editor.commit();
                                    
                                    // Shows the form, or subscribes when subscribeChannelId is
                                    // set.
                                    activity.runOnUiThread(new ShowUploadStatusRunnable(YouTubeUploadView.this));
                                    
                                } catch (Exception e) {
                                    // Any failure, such as network, JSON, XML or an interrupted
                                    // sleep, ends the same way: failure message and leave the
                                    // page.
                                    e.printStackTrace();
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            AppUtils.showMessageOnUiThread(activity, activity.getString(AppResources.String.yt_upload_failed_auth));
                                            host.handleBack();
                                        } });
                                }
                                
                            }
                        }.start();
                    }
                }
                
            } else if (url.replace("http://", "https://").startsWith(YouTubeHelper.toServer("https://m.youtube.com/channel_creation_done").replace("http://", "https://"))) {
                // Guards against a second finish of the done page storing tokens and posting the
                // next step twice.
                if (!channelHandled) {
                    channelHandled = true;
                    
                    // Store to prefs
                    SharedPreferences.Editor editor = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE).edit();
                    editor.putString("youtubeUsername", accessToken);
                    // pendingTokens was set by the worker thread before it loaded the creation
                    // page, so this branch relies on that path having run first.
                    if (pendingTokens.first != null) editor.putString("youtubeRefreshToken", pendingTokens.first);
                    // Expiry is computed from when channel creation finishes, not from when the
                    // token was issued.
                    editor.putLong("youtubePassword", Long.parseLong(pendingTokens.second) * 1000 + System.currentTimeMillis());
                    editor.commit();
                    
                    // onPageFinished already runs on the UI thread, so runOnUiThread runs this at
                    // once.
                    activity.runOnUiThread(new ShowUploadStatusRunnable(YouTubeUploadView.this));
                }
                
            } else {
                // Any other page gets a script that sets the first signin-card element's width to
                // auto, so the sign-in card fits the WebView.
                view.loadUrl("javascript:(function() { document.getElementsByClassName('signin-card')[0].style.width = 'auto';})()");
            }
        }
    }
    
    /**
     * Reloading can refill the description with promo text in isLoadable, so the typed text is
     * saved first and put back; the title is not kept.
     */
    public void restoreDescription() {
        String des = descriptionField.getText().toString();
        load();
        descriptionField.setText(des);
    }
    
    /**
     * True from the upload click until uploadListener reports start, stop or reset.
     */
    public boolean isUploading() {
        return uploading;
    }

}
