/*
 * Base for Pierre's animations: it takes the app's MainState at construction, marks finished on
 * end or cancel, and forwards only the first release call to AnimatingThread.
 */
package com.ixtenix.talkingpierre.animation;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.state.MainState;

public class PierreBaseAnimation extends AnimatingThread {

	public MainState mainState = ((Main) TalkingFriendsApplication.getMainProxy()).mainState;

	public boolean finished;

	public int refCount;

	@Override
	public void release() {
		// only the first call is passed on
		synchronized (this) {
			// Later calls only raise refCount.
			if (refCount++ > 0) {
				return;
			}
		}
		super.release();
	}

	@Override
	public void onEnd() {
		super.onEnd();
		finished = true;
	}

	@Override
	public final void onCancel() {
		super.onCancel();
		finished = true;
	}
}
