/*
 * Checks that PressHighlighter, used as a touch listener, puts a color filter on a view's plain
 * color background on press and removes it on release.
 */
package com.ixtenix.funnetworks.ui.touch;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The press highlight of a view and its removal on release. */
@RunWith(RobolectricTestRunner.class)
public class PressHighlighterTest {

	@Test
	public void releaseClearsTheHighlightOfAPlainColorBackground() {
		View view = new View(RuntimeEnvironment.getApplication());
		view.setBackgroundColor(Color.WHITE);
		// The 20 by 20 bounds place the touch point (10, 10) inside the view.
		view.layout(0, 0, 20, 20);
		// An empty anonymous subclass is enough to create the highlighter here.
		PressHighlighter highlighter = new PressHighlighter() {
		};
		highlighter.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertNotNull(view.getBackground().getColorFilter());
		highlighter.onTouch(view, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertNull(view.getBackground().getColorFilter());
	}
}
