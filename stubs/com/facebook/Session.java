// Stands for the Facebook SDK's Session (plain stand-in of the sign-in service). There is no Facebook
// sign-in here: a session is made closed-to-open-able (CREATED), every login attempt ends in
// CLOSED_LOGIN_FAILED and no permission is ever granted, so sessions stay closed unless a test opens one
// with open(...). State changes reach the registered StatusCallbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class NewPermissionsRequest {
		final Activity activity;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.activity = activity;
			this.permissions = Arrays.asList(permissions);
		}
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();

	/**
	 * The context is ignored, unlike the SDK, which reads the app id and any cached token through
	 * it, so a new session here always starts in CREATED.
	 */
	public Session(Context context) {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	public final synchronized SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return getState().isOpened();
	}

	public final boolean isClosed() {
		return getState().isClosed();
	}

	public final synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public final void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** For tests: opens the session with the given permissions, as a successful sign-in would. */
	public final void open(String... grantedPermissions) {
		synchronized (this) {
			permissions.clear();
			permissions.addAll(Arrays.asList(grantedPermissions));
		}
		setState(SessionState.OPENED, null);
	}

	/** A sign-in attempt: with no sign-in service here it fails, unless the session is already open. */
	public final void login() {
		if (!isOpened()) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No Facebook sign-in available"));
		}
	}

	/** Nothing can grant permissions here: the session keeps its permissions and reports its state again. */
	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		setState(getState(), null);
	}

	public final void closeAndClearTokenInformation() {
		synchronized (this) {
			// Only the permissions are cleared here, while the SDK's method also wipes the cached
			// access token.
			permissions.clear();
		}
		setState(SessionState.CLOSED, null);
	}

	private void setState(final SessionState newState, final Exception exception) {
		synchronized (this) {
			state = newState;
		}
		Runnable notify = new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : callbacks) {
					callback.call(Session.this, newState, exception);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notify.run();
		} else {
			new Handler(Looper.getMainLooper()).post(notify);
		}
	}
}
