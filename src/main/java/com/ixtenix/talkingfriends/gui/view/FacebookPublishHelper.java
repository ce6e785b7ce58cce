/*
 * Makes sure there is an open Facebook session that may publish, keeping in two static flags
 * whether a login or a publish-permission request is pending. requestLogin returns true only when
 * the active session is open and already holds "publish_actions". Otherwise it starts a login or
 * asks for that permission, and returns false. onSessionStateChanged, given later session events,
 * reads the flags to decide when to call the callback.
 */
package com.ixtenix.talkingfriends.gui.view;

import android.app.Activity;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

import java.util.List;

public final class FacebookPublishHelper {

    public interface LoginCallback {
        public void onSessionReady();
    }

    private static boolean permissionExpected = false;
    private static boolean loginExpected = false;

    public static boolean requestLogin(Activity activity, LoginCallback callback) {
        Session session = Session.getActiveSession();
        boolean permissionsNeeded = false;
        // permissionsNeeded is set only for an open session lacking publish permission; a null or
        // unopened session goes to login instead.
        if (session != null && session.isOpened()) {
            List<String> permissions = session.getPermissions();
            if (!permissions.contains("publish_actions")) {
                permissionsNeeded = true;
            }
        }

        if (session == null || !session.isOpened() || permissionsNeeded) {
            callback.onSessionReady();
            if (!permissionsNeeded) {
                FacebookPublishHelper.loginExpected = true;
                FacebookPublishHelper.permissionExpected = false;

                Button loginButton = new LoginButton(activity);
                // Clicking a newly built LoginButton starts the login flow without the button
                // being added to any layout.
                loginButton.performClick();
            } else {
                FacebookPublishHelper.loginExpected = false;
                FacebookPublishHelper.permissionExpected = true;

                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity,
                        "publish_actions"));
            }
            return false;
        } else {
            FacebookPublishHelper.loginExpected = false;
            FacebookPublishHelper.permissionExpected = false;
            return true;
        }
    }

    public static void onSessionStateChanged(int eventId, Object state, LoginCallback callback) {
        if (eventId == -700) {
            SessionState ss = (SessionState) state;
            // Holds only when exactly one of isOpened and isClosed is true, so states that are
            // neither open nor closed are ignored.
            if ((ss.isOpened() && !ss.isClosed()) || (!ss.isOpened() && ss.isClosed())) {
                if (FacebookPublishHelper.loginExpected) {
                    if (ss.isOpened()) {
                        callback.onSessionReady();
                    }
                } else if (FacebookPublishHelper.permissionExpected
                        && Session.getActiveSession().getPermissions().contains("publish_actions")) {
                    callback.onSessionReady();
                }
            }
        }
    }
}
