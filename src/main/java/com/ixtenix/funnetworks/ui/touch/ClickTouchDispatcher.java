/*
 * Turns raw touch events into press, release and cancel callbacks for one finger. A gesture starts
 * when the first pointer goes down. It ends when the finger lifts, is dragged outside the view,
 * the system cancels, or a second finger touches down. gestureEnded makes sure a drag-out cancel
 * and a release never both fire for the same gesture.
 */
package com.ixtenix.funnetworks.ui.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Abstract implementation of {@link android.view.View.OnTouchListener} for handling clicks on views. Clients only need
 * to override the {@link TouchEventListener} methods, but they must call in this straight-forward fashion:
 * 
 * <pre>
 * {@code yourView.setOnTouchListener((OnTouchListener) new ClickTouchDispatcher() {
 * 	&#064;Override
 * 	public void onPress(View v, MotionEvent event) {
 * 		// Handle action down.
 * 	}
 * 
 * 	&#064;Override
 * 	public void onRelease(View v, MotionEvent event) {
 * 		// Handle action up.
 * 	}
 * 
 * 	&#064;Override
 * 	public void onCancel(View v, MotionEvent event) {
 * 		// Handle when clicked outside the view boundaries.
 * 	}
 * });}
 * </pre>
 * 
 * <p>
 * <strong>Important: </strong> as the name implies, this dispatcher was designed to react only on finger touches and
 * will not work reliably using keys/trackball/d-pad events. In these scenarios, for instance, there may never be a
 * {@link ClickTouchDispatcher#onPress(View, MotionEvent)} followed a {@link ClickTouchDispatcher#onRelease(View,
 * MotionEvent)}.
 */
public abstract class ClickTouchDispatcher implements View.OnTouchListener, TouchEventListener {
	
	private boolean gestureEnded = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		float x = event.getX();
		float y = event.getY();

		int width = v.getWidth();
		int height = v.getHeight();
		// Bounds are in the view's own coordinates; in a 100x50 view, for example, (120, 10) is
		// outside.
		boolean inside = x >= 0 && y >= 0 && x < width && y < height;

		// Events that no case below handles are consumed only when they land inside the view.
		boolean handled = inside; // Whether the event was handled (consumed).

		// Only events whose first pointer has id 0 are dispatched.
		if (event.getPointerId(0) == 0) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				gestureEnded = false;
				onPress(v, event);
				handled = true;
				break;
			case MotionEvent.ACTION_UP:
				// After a drag-out cancel, the lift is still consumed, but onRelease is not
				// called.
				if (gestureEnded) {
					handled = true;
					break;
				}

				gestureEnded = true;

				onRelease(v, event);
				handled = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves inside the view, or after the gesture has ended, report nothing; such a
				// move is consumed only if it is inside.
				if (gestureEnded || inside) {
					break;
				}

				// This code will only execute once when the finger is dragged outside the view boundaries.
				// If you release right away, the next event will have "gestureEnded" anyway.

				gestureEnded = true;
				onCancel(v, event);
				break;
			case MotionEvent.ACTION_CANCEL:
			// A second finger touching down cancels the press, just as a system cancel does.
			case MotionEvent.ACTION_POINTER_DOWN:
				gestureEnded = true;

				onCancel(v, event);
				handled = true;
				break;
			default:
				break;
			}
		}

		return handled;
	}
}
