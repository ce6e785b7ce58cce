/*
 * The root layout of the sharing list. After inflation it finds its status header, main area,
 * button list, scroll view and close button, and exposes them through getters. It also puts a
 * touch listener on itself. That listener turns a touch-down that falls inside a shrunk, shifted
 * copy of the close button's bounds into a click on the close button.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixtenix.talkingfriends.AppResources;

public class SharingListView extends RelativeLayout {

	private SharingListStatusView statusView;
	private View sharingListMainView;
	private LinearLayout buttonsListView;
	private ScrollView sharingListScrollView;
	private View buttonClose;

	public SharingListView(Context context) {
		super(context);
	}

	public SharingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SharingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		statusView = (SharingListStatusView) findViewById(AppResources.Id.sharingListStatusViewInclude);
		sharingListMainView = findViewById(AppResources.Id.sharingListMainView);
		buttonsListView = (LinearLayout) findViewById(AppResources.Id.sharingListButtonsList);
		sharingListScrollView = (ScrollView) findViewById(AppResources.Id.sharingListScrollView);
		buttonClose = findViewById(AppResources.Id.sharingListButtonClose);

		// Forwards touches landing on the close button area to the close button
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View closeSubMenu = getButtonClose();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int eventXoffset = 20;
					int eventYoffset = 50;
					// The hit box is inset by a sixth of the width in total horizontally and by
					// height/3.5 at the top and at the bottom. Example: a 120x70 button at (300,
					// 100) gives diffX 20 and diffY 20, so the box is (310, 120) to (410, 150).
					int diffY = (int) (getButtonClose().getHeight() / 3.5d);
					int diffX = (getButtonClose().getWidth() / 6);
					Rect closeMenuButton = new Rect((int) closeSubMenu.getX() + diffX / 2, (int) closeSubMenu.getY() + diffY, (int) closeSubMenu.getX() + closeSubMenu.getWidth() - diffX / 2, (int) closeSubMenu.getY() + closeSubMenu.getHeight() - diffY);
					// The touch point is moved by (+20, +50) before the test. In the example
					// above, a touch at (295, 80) is tested as (315, 130), which is inside the
					// box, so it clicks. The result of performClick is returned. Any other touch
					// returns false and is not consumed.
					if (closeMenuButton.contains((int) event.getX() + eventXoffset, (int) event.getY() + eventYoffset)) {
						return closeSubMenu.performClick();
					}
				}
				return false;
			}
		});
	}

	public SharingListStatusView getStatusView() {
		return statusView;
	}

	public View getSharingListMainView() {
		return sharingListMainView;
	}

	public LinearLayout getButtonsListView() {
		return buttonsListView;
	}

	public ScrollView getSharingListScrollView() {
		return sharingListScrollView;
	}

	public View getButtonClose() {
		return buttonClose;
	}
}
