package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * {@link RelativeLayout} with onLayout callback.
 */
public class O7RelativeLayout extends RelativeLayout{
	/**
	 * @see BoundsChecker
	 */
	private BoundsChecker onLayoutCallback;

	/**
	 * Executed before key event, handle if you want.
	 */
	PreImeKeyListener preImeListener;
	
	public O7RelativeLayout(Context context) {
		super(context);
	}

	public O7RelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Notifies the layout callback, then lays out children. A
	 * NullPointerException thrown by the layout is ignored.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(onLayoutCallback != null) {
			// The result of contains is ignored; the callback only sees the new bounds before the
			// children are laid out.
			onLayoutCallback.contains(l, t, r, b);
		}
		try{
			// Only NullPointerException is swallowed; other exceptions propagate.
			super.onLayout(changed, l, t, r, b);
		}catch (NullPointerException e) {
			//expected exception when trying to layout while in
			//in invalid state
		}
	}

	public BoundsChecker getOnLayoutCallback() {
		return onLayoutCallback;
	}

	public void setOnLayoutCallback(BoundsChecker onLayoutCallback) {
		this.onLayoutCallback = onLayoutCallback;
	}
	
	@Override
	public synchronized boolean dispatchKeyEventPreIme(KeyEvent event)
	{
		// A set listener decides for every key without seeing the event, and super is then
		// skipped.
		if(this.preImeListener != null){
			//catch
			return preImeListener.handlePreImeKey();
		}else{
			return super.dispatchKeyEventPreIme(event);
		}
	}
	
	public interface PreImeKeyListener{
		boolean handlePreImeKey();
	}
}
