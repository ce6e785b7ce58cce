/*
 * Shows a child-mode popup over the activity's `topLevel` layout, using the same show/hide scheme
 * as `PopupNotifier`. `show` inflates the view on the calling thread, attaches it on the UI thread
 * unless `hide` has already set `dismissed`, and arms a 10 second timer. Touch or the timer calls
 * `hide` with that showing's timestamp, and `hide` removes the view and tells the
 * `NotificationQueue` what to do next.
 */
package com.ixtenix.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.MsgElt;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.ChildmodePopupView;

public final class ChildmodeNotifier extends PopupNotifier {
	
	protected ChildmodePopupView popup;
	
	public ChildmodeNotifier(Activity activity) {
		super(activity, true);
	}

	public final ChildmodeNotifier addChildmodeBubble() {
		final String text = TalkingFriendsApplication.getMainProxy().getString(AppResources.String.childmode_bubble);
		messages.add(new MsgElt(MsgElt.MessageType.CHILDMODE_BUBBLE, text));
		return this;
	}

	@Override
	public final synchronized boolean show() {
		if (messages.size() == 0) {
			return false;
		}
		
		dismissed = false;
		final long timestamp = shownAt = System.currentTimeMillis();		
		
		popup = (ChildmodePopupView) View.inflate(activity, AppResources.Layout.childmode_notification, null);
		popup.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public final boolean onTouch(View v, MotionEvent event) {
				hide(true, timestamp);
				return true;
            }
		});
		
		activity.runOnUiThread(new Runnable() {
			@Override
            public final void run() {
				lock.lock();
				try {
					// `hide` may run before this UI-thread step. Holding the lock makes the check
					// and the attach a single step with respect to `hide` setting `dismissed`.
					if(dismissed) return;

					final ViewParent vp = popup.getParent();
					if(vp != null) {
						((ViewGroup) vp).removeView(popup);
					}
					final RelativeLayout topLayout = (RelativeLayout) activity.findViewById(AppResources.Id.topLevel);
					topLayout.addView(popup);
				} finally {
					lock.unlock();
				}

				// `bubbleLayout` is made visible only when some message is a `CHILDMODE_BUBBLE`,
				// as added by `addChildmodeBubble`.
				for (MsgElt elt : messages) {
					if (elt.type ==  MsgElt.MessageType.CHILDMODE_BUBBLE) {
						popup.bubbleLayout.setVisibility(View.VISIBLE);
					}
				}
            }
		});
		
		popup.postDelayed(new Runnable() {
			@Override
            public final void run() {
				hide(true, timestamp);
            }
		}, 10000);
		return true;
	}

	@Override
	public final synchronized void hide(final boolean scheduleNext, final long timestamp) {
		// a hide meant for an earlier popup leaves the current one alone
		if (timestamp != shownAt && timestamp != 0) {
			return;
		}
		lock.lock();
		try {
			dismissed = true;
		} finally {
			lock.unlock();
		}
		// A popup that was hidden before its UI step ever attached it leaves the queue untouched.
		if (popup != null && popup.getParent() != null) {
			final ViewGroup vg = (ViewGroup) popup.getParent();
			vg.removeView(popup);
			final long now = System.currentTimeMillis();
			if (scheduleNext) {
				queue.advance();
			} else if (now - shownAt > 3000) {
				queue.dropHead();
			}
		}
	}
}
