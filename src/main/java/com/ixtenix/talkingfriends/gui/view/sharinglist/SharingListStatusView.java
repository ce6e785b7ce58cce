/*
 * The sharing list's status header, made of an icon, a text, an indeterminate progress bar and an
 * invite area that holds a button. Its child views are looked up once inflation finishes, and
 * every setter and getter then works on them directly, so none should be called before
 * onFinishInflate. The icon can be given as a resource id, a Bitmap or a Drawable. The text can be
 * given as a string or a string resource id.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.AppResources;

public class SharingListStatusView extends RelativeLayout {

	private ImageView statusIcon;

	private TextView statusText;
	private ProgressBar progressBar;
	private TextView inviteButton;
	private LinearLayout inviteLayout;

	public SharingListStatusView(Context context) {
		super(context);
	}

	public SharingListStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SharingListStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		statusIcon = (ImageView) findViewById(AppResources.Id.sharingListStatusIcon);
		statusText = (TextView) findViewById(AppResources.Id.sharingListStatusText);
		progressBar = (ProgressBar) findViewById(AppResources.Id.sharingListStatusIndeterminateProgressBar);
		inviteLayout = (LinearLayout) findViewById(AppResources.Id.sharingListStatusInvite);
		inviteButton = (TextView) findViewById(AppResources.Id.sharingListStatusInviteButton);

		// The progress bar starts hidden on every inflation. Its visibility depends on no other
		// state here.
		progressBar.setVisibility(GONE);
	}

	public void setStatusText(String text) {
		statusText.setText(text);
	}

	public void setStatusText(int textId) {
		statusText.setText(textId);
	}

	/**
	 * Returns the view itself, so callers can change more than the setters cover, such as
	 * visibility.
	 */
	public ImageView getStatusIcon() {
		return statusIcon;
	}

	public void setStatusIcon(int iconResId) {
		statusIcon.setImageResource(iconResId);
	}

	public void setStatusIcon(Bitmap b) {
		statusIcon.setImageBitmap(b);
	}

	public void setStatusIcon(Drawable d) {
		statusIcon.setImageDrawable(d);
	}

	public TextView getStatusText() {
		return statusText;
	}

	/**
	 * The invite button is reachable only through this text setter. The whole container around it
	 * is exposed by the getter below.
	 */
	public void setSharingListStatusInviteButtonText(String text) {
		inviteButton.setText(text);
	}
	
	/**
	 * Returning the container lets a caller show or hide the invite button and its surrounding
	 * area together.
	 */
	public LinearLayout getSharingListStatusInviteLayout() {
		return inviteLayout;
	}

}
