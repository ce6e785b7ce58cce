package com.ixtenix.engine.touchzone;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Bounds;

import org.springframework.util.Assert;

/**
 * Represents a screen area. It is a view overlay with a triggering mechanism
 * (i.e. a gesture) attached to it.
 */
public class TouchZone extends View {
	/** when set, receives all touch events regardless of their position */
	public static TouchZone activeZone;

	/**
	 * While a zone is active, TouchDispatcher skips hit-testing and sends every pointer to it,
	 * with coordinates relative to its left and top, even outside its bounds.
	 */
	public static void setActive(TouchZone z) {
		activeZone = z;
	}

	public static void clearActive() {
		activeZone = null;
	}

	/**
	 * Head of a singly linked gesture chain. Each gesture forwards events to its next.
	 */
	private Gesture gesture;
	/**
	 * Read by HoldGesture. A hold fires after this many milliseconds, and presses older than this
	 * plus 100 ms are dropped.
	 */
	protected int triggerMillis;
	private int left;
	private int top;
	private int width;
	private int height;

	public TouchZone(Context context) {
		this(context, 200);
	}

	private TouchZone(Context context, int triggerClickMillis) {
		super(context);
		Assert.state(true, "Trigger click millis must be >= 0");

		this.triggerMillis = 200;

		setHapticFeedbackEnabled(false);
		setSoundEffectsEnabled(false);
	}

	/** appends a gesture to the end of the gesture chain */
	public final void addGesture(Gesture g) {
		// Walking to the tail keeps earlier gestures first in dispatch order.
		if (gesture == null) {
			gesture = g;
		} else {
			Gesture el = gesture;
			while (el.next != null) {
				el = el.next;
			}
			el.next = g;
		}
	}

	public Gesture getGesture() {
		return gesture;
	}

	public void setGesture(Gesture gesture) {
		this.gesture = gesture;
	}

	/** notifies the gesture chain that the zone is being pressed */
	public final void pressPointer(int pointerID) {
		if (gesture != null) {
			gesture.onPress(pointerID);
		}
	}

	/** notifies the gesture chain of a pointer event */
	public final void dispatchTouch(int pointerID, int action, int x, int y) {
		if (gesture != null) {
			gesture.onTouch(pointerID, action, x, y);
		}
	}

	/** notifies the gesture chain that the zone is being released */
	public final void releasePointer(int pointerID) {
		if (gesture != null) {
			gesture.onRelease(pointerID);
		}
	}

	/** notifies the gesture chain that the touch is being canceled */
	public final void dispatchCancel(int pointerID, int action, int x, int y) {
		if (gesture != null) {
			gesture.onCancel(pointerID, action, x, y);
		}
	}

	public void setGeom(Bounds rect) {
		setGeom(rect.left, rect.top, rect.width, rect.height);
	}

	public void setGeom(int x, int y, int width, int height) {
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
		// The view must already be in a container that gives it RelativeLayout params, which is
		// why TouchZoneManager.addZone adds the view before calling this.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		MainProxy main = TalkingFriendsApplication.getMainProxy();
		// Logical units are scaled by altScale * fitScale, offset and then truncated. For example,
		// x = 100 with both scales 1.5 and transXAlt 10 gives leftMargin (int)(225 + 10) = 235.
		params.width = (int) (width * main.altScale * main.fitScale);
		params.height = (int) (height * main.altScale * main.fitScale);
		params.leftMargin = (int) ((x * main.altScale * main.fitScale)
				+ main.transXAlt);
		params.topMargin = (int) ((y * main.altScale * main.fitScale)
				+ main.transYAlt);
	}
}
