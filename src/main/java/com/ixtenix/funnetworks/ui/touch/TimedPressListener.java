/*
 * Press listener that tells a tap from a hold by timing. Each press starts a thread that sleeps
 * for delayMillis and then, if the finger is still down, posts onHold to the view's thread. An
 * earlier release interrupts that thread and calls onTap. With a 500 ms delay, a release at 300 ms
 * is a tap; at 700 ms, onHold has already run and the release only clears the highlight.
 */
package com.ixtenix.funnetworks.ui.touch;

import android.view.MotionEvent;
import android.view.View;

public abstract class TimedPressListener extends PressHighlighter {

	private final long delayMillis;
	private Thread timer;
	/**
	 * volatile because the timer thread reads it after it wakes from sleep.
	 */
	private volatile boolean released;
	private long pressTime;
	
	public TimedPressListener(long delayMillis) {
		this.delayMillis = delayMillis;
	}
	
	public abstract void onHold();
	public abstract void onTap();
	
	@Override
	public final void onPress(final View v, MotionEvent event) {
		super.onPress(v, event);
		pressTime = System.currentTimeMillis();
		released = false;
		timer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delayMillis);
				} catch (InterruptedException e) {
					v.post(new Runnable() {
						@Override
						public void run() {
							clearHighlight(v);
						}
					});
					return;
				}
				if (!released) {
					v.post(new Runnable() {
						@Override
						public void run() {
							onHold();
							clearHighlight(v);
						}
					});
				}
			}
		});
		timer.start();
	}
	
	@Override
	public final void onRelease(View v, MotionEvent event) {
		super.onRelease(v, event);
		released = true;
		if (pressTime + delayMillis > System.currentTimeMillis()) {
			if (timer != null) 
				timer.interrupt();
			onTap();
		}
	}
	
	@Override
	public final void onCancel(View v, MotionEvent event) {
		super.onCancel(v, event);
		released = true;
		if (timer != null) 
			timer.interrupt();
	}
}
