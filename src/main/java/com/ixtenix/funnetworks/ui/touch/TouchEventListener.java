/*
 * The callbacks that ClickTouchDispatcher sends for the start, the normal end and the abandoned
 * end of a touch.
 */
package com.ixtenix.funnetworks.ui.touch;

import android.view.MotionEvent;
import android.view.View;

public interface TouchEventListener {
	void onPress(View v, MotionEvent event);
	void onRelease(View v, MotionEvent event);
	void onCancel(View v, MotionEvent event);
}
