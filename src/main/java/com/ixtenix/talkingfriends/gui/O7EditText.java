package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixtenix.talkingfriends.activity.CancelableActivity;

public class O7EditText extends EditText {
	
	private static final String TAG = O7EditText.class.getName();
	//The activity of this view
	private CancelableActivity activity;
	private Matrix matrix = new Matrix();
	//The inverse of matrix and extraMatrix combined, used for touch coords mapping
	private Matrix inverseMatrix = new Matrix();
	
	/**
	 * Extra matrix, showing rotation and scale 
	 */
	public Matrix extraMatrix = new Matrix();
	
	public O7EditText(Context context) {
		this(context, null);
	}
	public O7EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			// setActivity must be called before a back key arrives, or this throws
			// NullPointerException. Back is consumed here, before the IME sees it.
			activity.cancel();
			return true;
		}
		// Every other key returns false without calling super.
		return false;
	}
	
	public void setActivity(CancelableActivity activity){
		this.activity = activity;
	}

	/**
	 * Returns the same instance applied in onDraw, so a caller changing it changes the drawing.
	 */
	@Override
	public Matrix getMatrix() {
		return matrix;
	}	
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// matrix is applied first, so extraMatrix acts in the space already set by matrix.
		canvas.concat(matrix);
		canvas.concat(extraMatrix);
		
		super.onDraw(canvas);
		
		canvas.restore();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float[] pts = new float[] { ev.getX(), ev.getY() };
		// The inverse of what onDraw concatenates, so the point lands in the text's own space.
		Matrix shown = new Matrix(matrix);
		shown.preConcat(extraMatrix);
		shown.invert(inverseMatrix);
		// The point is changed on the event itself, so super and every later handler see the
		// mapped coordinates.
		inverseMatrix.mapPoints(pts);
		ev.setLocation(pts[0], pts[1]);
		return super.dispatchTouchEvent(ev);
	}
}
