/*
 * Keeps the last few timestamped messages and shows them in a red overlay TextView on the
 * top-level layout. `initView` builds the view and remembers the `MainProxy`. `log` works only in
 * portrait mode: it updates the line list and posts the joined text to the proxy's UI handler.
 */
package com.ixtenix.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public final class DebugLog {
	
	private static TextView view;
	private static MainProxy proxy;
	private static int maxLines = 2;
	private static LinkedList<String> lines = new LinkedList<String>();
	private static HashMap<String, TextView> textViews = new HashMap<String, TextView>();
	private static HashMap<String, String> values = new HashMap<String, String>();
	private static int width = 560;
	
	public static void initView(MainProxy proxy, RelativeLayout topLevel, int viewIndex) {
		
		// Only the first proxy passed in is kept; later calls reuse it for the new view.
		if (DebugLog.proxy == null) {
			DebugLog.proxy = proxy;					
		}
		
		// This raises the window from its initial 2 lines to 5.
		maxLines = 5;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		layoutParams.setMargins(0, 160, 0, 0);
		view = new TextView(DebugLog.proxy);
		view.setLayoutParams(layoutParams);
		
		view.setTextSize(14);
		view.setTextColor(Color.RED);
		view.setTypeface(Typeface.DEFAULT_BOLD);
		view.setBackgroundColor(0x33000000);
		view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		// placed just below the topmost child
		topLevel.addView(view, topLevel.getChildCount() - 1);
	}
	
    public static synchronized void log(String str) {
    	if (TalkingFriendsApplication.isPortraitMode()) {
	        SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss-SSS");
	        Date nowDate = new Date(System.currentTimeMillis());
	        // Once the list is full, the oldest line is dropped. With 5 lines held, a sixth call
	        // removes the first line before appending an entry such as "14-03-07-042  tapped".
	        if (lines.size() == maxLines) {
	        	lines.remove(0);
	        }
	        lines.add(df.format(nowDate) + "  " + str);
	        
	        final StringBuffer buffer = new StringBuffer();
	        
	        // Lines are still collected before `initView`, but the text is built only once a view
	        // exists.
	        if(DebugLog.view != null){
				for (String dl : lines) {
					buffer.append(dl + "\n");
				}
	        }
			
			if (proxy != null) {
				proxy.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						view.setText(buffer.toString());
					}
				});
			}
    	}
    }
}
