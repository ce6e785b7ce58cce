package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.animation.AnimationManager;
import com.ixtenix.funnetworks.ui.touch.ClickTouchDispatcher;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Bounds;

import java.util.ArrayList;
import java.util.LinkedList;

import org.springframework.util.Assert;

/**
 * The zones list is shared by reference with the TouchDispatcher, so adding or removing zones here
 * changes hit-testing at once.
 */
public final class TouchZoneManager {
	/**
	 * {@link ViewGroup} representing a parent {@link View} for all controlled
	 * {@link TouchZone}s.<br>
	 */
	public final ViewGroup container;

	/**
	 * {@link List} of {@link TouchZone}s controlled by
	 * {@link TouchZoneManager}.
	 */
	public final ArrayList<TouchZone> zones = new ArrayList<TouchZone>();

	/**
	 * {@link List} of {@link View}s associated with this manager.
	 */
	public final LinkedList<View> views = new LinkedList<View>();

	/**
	 * Background color, 0xAARRGGBB Alpha channel = 0xFF -> totally opaque Alpha
	 * channel = 0x7F -> half transparent Alpha channel = 0x00 -> totally
	 * transparent
	 */
	public int backgroundColor = 0x80FFFFFF;

	/** {@link AnimationManager} using this {@link TouchZoneManager}. */
	final AnimationManager listener;

	/**
	 * Constructor that accepts the {@link AnimationManager} and
	 * {@link ViewGroup} for a container {@link View}.
	 * 
	 * @param listener
	 *            {@link AnimationManager}
	 * @param container
	 *            {@link ViewGroup}
	 */
	public TouchZoneManager(AnimationManager listener, ViewGroup container) {
		super();
		Assert.notNull(listener);
		Assert.notNull(container);
		this.listener = listener;
		this.container = container;
		container.setOnTouchListener(new TouchDispatcher(zones));
	}

	/**
	 * Helper method for attaching an existing {@link TouchZone} to
	 * {@link TouchZoneManager}.
	 * 
	 * @param z
	 *            {@link TouchZone}
	 * @param rect
	 *            {@link Bounds}
	 */
	public final void addZone(TouchZone z, Bounds rect) {
		// The view is added before setGeom, which reads its layout params. Zones added later win
		// hit-tests where they overlap.
		container.addView(z);
		zones.add(z);
		z.setGeom(rect);
	}

	/**
	 * Helper method for removing an existing {@link TouchZone} from
	 * {@link TouchZoneManager}.
	 * 
	 * @param z
	 *            {@link TouchZone}
	 */
	public final void removeZone(TouchZone z) {
		container.removeView(z);
		// Gestures stay attached to the removed zone.
		zones.remove(z);
	}

	/**
	 * Attaches non-triggering {@link TouchZone}. Makes {@link TouchZone} report
	 * own presses.
	 * 
	 * @param z
	 *            {@link TouchZone}
	 * @param pressCode
	 *            int that {@link #listener} will receive on {@link TouchZone}
	 *            press.<br>
	 */
	public final void addTriggerZone(TouchZone z, final int pressCode) {
		// -4 stands for no release code, so only the trigger is reported.
		addHoldZone(z, pressCode, -4);
	}

	/**
	 * Attaches non-triggering {@link TouchZone}. Makes {@link TouchZone} report
	 * own presses.
	 * 
	 * @param z
	 *            {@link TouchZone}
	 * @param pressCode
	 *            int that {@link #listener} will receive on {@link TouchZone}
	 *            press.<br>
	 * @param releaseCode
	 *            int that {@link #listener} will receive on {@link TouchZone}
	 *            release, ignored if -4.
	 */
	public final void addHoldZone(TouchZone z, final int pressCode,
			final int releaseCode) {
		// create a new hold gesture
		HoldGesture hg = new HoldGesture(z);
		// onTrigger fires pressCode for both a completed hold and a quick tap.
		hg.listener = new TriggerListener() {
			@Override
			public void onTrigger() {
				listener.fireEvent(pressCode);
			}

			@Override
			public void onCancel() {
				if (releaseCode != -4) {
					listener.fireEvent(releaseCode);
				}
			}
		};
		// Appended to the chain, so one zone can carry several gestures, for example a hold and a
		// swipe.
		z.addGesture(hg);
	}

	/**
	 * Attaches a default swiping {@link TouchZone}.
	 * 
	 * @param zone
	 *            {@link TouchZone}
	 * @param eventClassIndex
	 *            unused.<br>
	 * 
	 */
	public final void addDefaultSwipeZone(TouchZone zone,
			final int eventClassIndex) {
		// Both axes fire the same code. Arrays of length 2 carry no release code.
		addSwipeZone(zone, new int[] { 18, 18 }, new int[] { 18, 18 }, true);
	}

	/**
	 * Attaches a swiping {@link TouchZone}.
	 * 
	 * @param zone
	 *            {@link TouchZone}
	 * @param horizontalCodes
	 *            int[] codes for horizontal swipe: codes[0] is used for left
	 *            trigger, codes[1] is used for right trigger and codes[2] is
	 *            used for release event, if left out it's ignored.<br>
	 * @param verticalCodes
	 *            int[] codes for vertical swipe: codes[0] is used for down
	 *            trigger, codes[1] is used for up trigger and codes[2] is
	 *            used for release event, if left out it's ignored.<br>
	 * @param suppressRepeats
	 *            unused, repeat swipes are always suppressed.
	 */
	public final void addSwipeZone(TouchZone zone, final int[] horizontalCodes,
			final int[] verticalCodes, boolean suppressRepeats) {
		SwipeGesture g = new SwipeGesture(zone, true);

		// An array shorter than 2 leaves that axis without a listener. The release code is used
		// only when the length is exactly 3.
		if (horizontalCodes != null && horizontalCodes.length >= 2) {
			g.setHorizontalListener(new DirectionListener() {
				@Override
				public void onDirection(int direction) {
					// Negative means x decreasing (left), which maps to codes[0].
					if (direction < 0) {
						listener.fireEvent(horizontalCodes[0]);
					} else if (direction > 0) {
						listener.fireEvent(horizontalCodes[1]);
					} else {
						if (horizontalCodes.length == 3) {
							listener.fireEvent(horizontalCodes[2]);
						}
					}
				}
			});
		}

		if (verticalCodes != null && verticalCodes.length >= 2) {
			g.setVerticalListener(new DirectionListener() {
				@Override
				public void onDirection(int direction) {
					if (direction < 0) {
						// Screen y grows downward, so a positive direction (down) maps to codes[0]
						// and a negative one (up) to codes[1].
						listener.fireEvent(verticalCodes[1]);
					} else if (direction > 0) {
						listener.fireEvent(verticalCodes[0]);
					} else {
						if (verticalCodes.length == 3) {
							listener.fireEvent(verticalCodes[2]);
						}
					}
				}
			});
		}

		zone.addGesture(g);
	}

	/**
	 * Attaches a touch listener to a view.
	 * 
	 * @param viewId
	 *            int used to find View.<br>
	 * @param t
	 *            {@link ClickTouchDispatcher}
	 */
	public final void attachTouchListener(int viewId, ClickTouchDispatcher t) {
		View v = TalkingFriendsApplication.getMainProxy().findViewById(viewId);
		v.setOnTouchListener(t);
		views.add(v);
	}

	/**
	 * Press handler that reports codes to the manager's listener. -4 means no event for that code.
	 */
	public static final class HoldActionListener extends PressHighlighter {
		final TouchZoneManager manager;
		final int pressCode;
		final int releaseCode;
		final int cancelCode;

		public HoldActionListener(TouchZoneManager manager, int pressCode, int releaseCode, int cancelCode) {
			super();
			this.manager = manager;
			this.pressCode = pressCode;
			this.releaseCode = releaseCode;
			this.cancelCode = cancelCode;
		}

		@Override
		public final void onPress(View view, MotionEvent event) {
			super.onPress(view, event);
			if (pressCode != -4) {
				manager.listener.fireEvent(pressCode);
			}
		}

		@Override
		public final void onRelease(View view, MotionEvent event) {
			super.onRelease(view, event);
			if (releaseCode != -4) {
				manager.listener.fireEvent(releaseCode);
			}
		}

		@Override
		public final void onCancel(View view, MotionEvent event) {
			super.onCancel(view, event);
			// Without a cancel code, a cancel retracts the press event through cancelEvent. Otherwise
			// the cancel code fires.
			if (cancelCode == -4) {
				if (pressCode != -4) {
					manager.listener.cancelEvent(pressCode);
				}
			} else {
				manager.listener.fireEvent(cancelCode);
			}
		}
	}
}
