/*
 * A grid cell that shows one sharing item's icon and label. Its child views are looked up once
 * inflation finishes, and the setters write straight to them. boundItem records which item the
 * cell currently shows, so the adapter can skip rebinding a recycled cell.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.AppResources;

public class SharingIconsItemView extends LinearLayout {

	private TextView labelView;
	private ImageView iconView;

	/**
	 * Package-private so that SharingIconsView's adapter can read it and set it. It is compared by
	 * reference, not with equals.
	 */
	SharingListItem boundItem;

	public SharingIconsItemView(Context context) {
		super(context);
	}

	public SharingIconsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The setters below need these lookups, so calling one before inflation finishes would hit
		// null views.
		labelView = (TextView) findViewById(AppResources.Id.sharingIconsItemTextView);
		iconView = (ImageView) findViewById(AppResources.Id.sharingIconsItemIcon);
	}

	public void setItemText(String text) {
		labelView.setText(text);
	}

	public void setItemText(int resId) {
		labelView.setText(resId);
	}

	public void setItemIcon(int resId) {
		iconView.setImageResource(resId);
	}

	public void setItemIcon(Drawable d) {
		iconView.setImageDrawable(d);
	}

}
