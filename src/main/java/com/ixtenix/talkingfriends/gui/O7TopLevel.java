/*
 * A RelativeLayout that reports its own laid-out size to a MainProxy once. This happens on the
 * first layout after the proxy is set while the proxy has no screen size yet.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixtenix.talkingfriends.MainProxy;

@Deprecated
public class O7TopLevel extends RelativeLayout
{
	private MainProxy mainProxy;

	public O7TopLevel(Context context)
	{
		super(context);
	}

	public O7TopLevel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setMainProxy(MainProxy mainProxy) {
		this.mainProxy = mainProxy;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Example: bounds 0, 0, 480, 800 give setScreenSize(480, 800).
		if (mainProxy != null && mainProxy.screenSize == null) {
	        mainProxy.setScreenSize(right - left, bottom - top);
	    }
	}
}
