/*
 * A grid of sharing icons backed by an ArrayAdapter, which is built once inflation finishes.
 * setAppItems replaces the grid's content, and each cell is a SharingIconsItemView. A tap fires
 * the tapped item's own action, with the item as data, through a UiStateManager created at
 * inflation. In edit mode no adapter or click listener is set up, so adapter stays null.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.LinkedList;

import org.springframework.util.Assert;

public class SharingIconsView extends GridView {

	ArrayAdapter<SharingListItem> adapter;

	private LinkedList<SharingListItem> appItems;

	public SharingIconsView(Context context) {
		super(context);
	}

	public SharingIconsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SharingIconsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()) {
			final UiStateManager manager = new UiStateManager();

			Assert.notNull(manager);

			// The resource id is 0 because getView is overridden and inflates its own cell layout.
			adapter = new ArrayAdapter<SharingListItem>(getContext(), 0) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					SharingIconsItemView v;
					if (convertView == null) {
						v = (SharingIconsItemView) View.inflate(getContext(), AppResources.Layout.sharing_icons_item, null);
					} else {
						v = (SharingIconsItemView) convertView;
					}

					SharingListItem item = getItem(position);

					// A recycled cell that already shows this very item instance keeps its icon
					// and text. An item's Drawable takes precedence over its icon resource id.
					if (v.boundItem != item) {
						v.boundItem = item;
						if (item.icon != null) {
							v.setItemIcon(item.icon);
						} else {
							v.setItemIcon(item.iconResId);
						}

						v.setItemText(item.label);
					}

					return v;
				}
			};

			setAdapter(adapter);

			setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SharingListItem item = adapter.getItem(position);

					// Each item carries the action it fires, so different cells can trigger
					// different actions through the same listener.
					manager.fireActionWithData(item.action, item);
				};
			});
		}

	}

	public void setAppItems(LinkedList<SharingListItem> appItems) {
		// Only the reference is kept for getAppItems. The adapter holds its own entries, so later
		// edits to this list do not show until setAppItems is called again.
		this.appItems = appItems;
		// Notification is turned off while clearing and re-adding, so observers get one change at
		// the end instead of one per add. ArrayAdapter's notifyDataSetChanged turns it back on.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		for (SharingListItem i : appItems) {
			adapter.add(i);
		}
		adapter.notifyDataSetChanged();
	}

	public LinkedList<SharingListItem> getAppItems() {
		return appItems;
	}
}
