/*
 * Shows a reward popup, built from the added messages, on the activity's `topLevel` layout. It
 * takes the popup down on touch or after 10 seconds, then tells its `NotificationQueue` whether to
 * move on. `show` posts the attach to the UI thread, and `hide` can run first; the `dismissed`
 * flag, written and read under `lock`, stops that late attach. `shownAt` marks the current
 * showing, so closures left from earlier showings are ignored.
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
import com.ixtenix.talkingfriends.gui.PopupView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;


public class PopupNotifier {

	public static final String TAG = PopupNotifier.class.getName();
	
	protected PopupView popupView;
	
	protected boolean hasCustomBackground;
	protected int customBackground;
	protected String customFont;
	/**
	 * Guarded by `lock`; it is true from `hide` until the next `show`.
	 */
	protected boolean dismissed;
	protected Lock lock = new ReentrantLock();
	protected boolean animated;
	
	public NotificationQueue queue;
	public boolean alwaysQueue;
	
	public Activity activity;	
	protected List<MsgElt> messages;
	
	public long shownAt;
	
	public PopupNotifier(Activity activity, boolean animated) {
		this.animated = animated;
		this.activity = activity;
		messages = new ArrayList<MsgElt>();
	}
	
	/**
	 * Each message gets the unlock drawable as its icon and the given amount.
	 */
	public final PopupNotifier addMessage(MsgElt.MessageType t, int amount, String description) {
		MsgElt elt = new MsgElt(t, AppResources.Drawable.unlock, description);
		elt.amount = amount;
		messages.add(elt);
		return this;
	}	
	
	public synchronized boolean show() {
		// With no messages nothing is shown and false is returned, leaving this notifier at the
		// queue head.
		if (messages.size() == 0) {
			return false;
		}
		
		dismissed = false;
		final long timestamp = shownAt = System.currentTimeMillis();
		
		// The view is inflated on the calling thread; only adding it to the layout is moved to the
		// UI thread.
		popupView = (PopupView) View.inflate(activity, AppResources.Layout.popup_notification, null);
		popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
    			hide(true, timestamp);
				return true;
            }
		});

		activity.runOnUiThread(new Runnable() {
			public final void run() {
				lock.lock();
				try {
					if(dismissed) return;

					final ViewParent vp = popupView.getParent();
					// The view is detached first, because a view that already has a parent cannot
					// be added to another layout.
					if(vp != null) {
						((ViewGroup) vp).removeView(popupView);
					}
					final RelativeLayout topLayout = (RelativeLayout) activity.findViewById(AppResources.Id.topLevel);
					topLayout.addView(popupView);
				} finally {
					lock.unlock();
				}			
				
				for (final MsgElt elt : messages) {
					if (elt.type == MsgElt.MessageType.REWARD_BUBBLE) {
						popupView.setRewardAmount(String.valueOf(elt.amount));
						boolean custom = Integer.valueOf(elt.icon) != null;
						if(custom){
							popupView.setRewardIcon(elt.icon);
						} 
						
						if(customFont != null){
							popupView.setCustomFont(customFont);
						}

						if(hasCustomBackground){
							popupView.setCustomBackground(customBackground);
						}
						
						popupView.setFreeText(elt.text);
						// `animated` is fixed at construction and selects the argument passed to
						// `updateContent`.
						if (animated) {
							popupView.updateContent(true, null);
						} else {
							popupView.updateContent(false, null);
						}
					}
				}
			}
		});
		
		popupView.postDelayed(new Runnable() {
			public void run() {
				hide(true, timestamp);
            }
		}, 10000);
		return true;
	}

	public synchronized void hide(final boolean scheduleNext, final long timestamp) {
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
		if (popupView != null && popupView.getParent() != null) {
			final ViewGroup vg = (ViewGroup) popupView.getParent();
			vg.removeView(popupView);
			final long now = System.currentTimeMillis();
			// Touch and timeout pass true. `pause` passes false, and a popup that has been up for
			// more than 3000 ms is then dropped instead of returning on `activate`. For example, a
			// popup shown at 0 and paused at 3500 is dropped.
			if (scheduleNext) {
				queue.advance();
			} else if (now - shownAt > 3000) {
				queue.dropHead();
			}
		}
	}
}
