package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;
import android.view.View;

import com.ixtenix.funnetworks.ui.touch.PressHighlighter;

/**
 * Press handler that reports codes to the manager's listener. -4 means no event for that code.
 */
public final class TouchZoneManager$4 extends PressHighlighter {
	final TouchZoneManager this$0;
	final int val$pressCode;
	final int val$releaseCode;
	final int val$cancelCode;

	public TouchZoneManager$4(TouchZoneManager this$0, int i, int j, int k) {
		super();
		this.this$0 = this$0;
		val$pressCode = i;
		val$releaseCode = j;
		val$cancelCode = k;
	}

	@Override
	public final void onPress(View view, MotionEvent event) {
		super.onPress(view, event);
		if (val$pressCode != -4) {
			this$0.listener.fireEvent(val$pressCode);
		}
	}

	@Override
	public final void onRelease(View view, MotionEvent event) {
		super.onRelease(view, event);
		if (val$releaseCode != -4) {
			this$0.listener.fireEvent(val$releaseCode);
		}
	}

	@Override
	public final void onCancel(View view, MotionEvent event) {
		super.onCancel(view, event);
		// Without a cancel code, a cancel retracts the press event through cancelEvent. Otherwise
		// the cancel code fires.
		if (val$cancelCode == -4) {
			if (val$pressCode != -4) {
				this$0.listener.cancelEvent(val$pressCode);
			}
		} else {
			this$0.listener.fireEvent(val$cancelCode);
		}
	}
}
