/*
 * Two layout checks on the game's text fields, run with native graphics. AutoResizeEditText must
 * shrink its text to fit between its side paddings, and O7EditText must map a touch through its
 * matrices back into text coordinates.
 */
package com.ixtenix.talkingfriends.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.StaticLayout;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTextsTest {

	@Test
	public void autoResizedTextFitsBetweenTheSidePaddings() {
		AutoResizeEditText field = new AutoResizeEditText(RuntimeEnvironment.getApplication());
		field.setPadding(60, 0, 60, 0);
		field.setText("a few words that wrap over several lines");
		field.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		field.layout(0, 0, 300, 100);
		// 180 is the 300 px field minus 60 px padding on each side. Laying the text out again at
		// that width with the field's own paint shows whether its final text size fits the 100 px
		// height.
		StaticLayout shown = new StaticLayout(field.getText(), field.getPaint(), 180, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
		assertTrue(shown.getHeight() <= 100);
	}

	@Test
	public void aTouchOnTheScaledTextMapsBackToTheText() {
		O7EditText field = new O7EditText(RuntimeEnvironment.getApplication());
		field.getMatrix().setScale(2, 2);
		field.extraMatrix.setTranslate(10, 0);
		// The touch at (60, 40) is divided by the scale of 2 and then shifted back by the
		// translation of 10. That gives x = 60/2 − 10 = 20 and y = 40/2 = 20. dispatchTouchEvent
		// leaves those values in this same event object.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 40, 0);
		field.dispatchTouchEvent(touch);
		assertEquals(20, touch.getX(), 0.01);
		assertEquals(20, touch.getY(), 0.01);
	}
}
