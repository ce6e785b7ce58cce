/*
 * Data for one sharing cell: the action fired on tap, an icon as a Drawable or resource id, and a
 * label.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.graphics.drawable.Drawable;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public final class SharingListItem {

	UiAction action;
	Drawable icon;
	int iconResId;
	String label;

}
