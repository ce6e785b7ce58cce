/*
 * Layout for an app-update prompt that binds its child views once inflation finishes. It fills in
 * the title, action text and icon from GridLoader when all three values are non-empty, and from
 * the app's own resources otherwise. The setters write straight into the bound child views, so
 * none of them may be called before onFinishInflate has run.
 */
package com.ixtenix.funnetworks.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.grid.GridLoader;

public class UpdateAppView extends RelativeLayout {
	/**
	 * Kept so GridLoader can be queried; every constructor stores the context the view was created
	 * with.
	 */
	private Context context;
	private TextView textUpdateNow;
	private TextView textNewUpdateAvailable;
	private ImageView backgroundImage;
	private ImageView icon;
	private View innerLayout;

	public UpdateAppView(Context context) {
		super(context);
		this.context = context;
	}

	public UpdateAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public UpdateAppView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		textNewUpdateAvailable = (TextView) findViewById(AppResources.Id.update_app_text_new_update_available);
		textUpdateNow = (TextView) findViewById(AppResources.Id.update_app_text_update_now);
		backgroundImage = (ImageView) findViewById(AppResources.Id.update_app_background);
		icon = (ImageView) findViewById(AppResources.Id.update_app_icon);
		innerLayout = findViewById(AppResources.Id.update_app_inner_layout);

		// Custom update texts and icon are used only when all three are set
		boolean updateAvailable = !TextUtils.isEmpty(GridLoader.getUpdateTitle(context))
				&& !TextUtils.isEmpty(GridLoader.getUpdateAction(context)) && !TextUtils.isEmpty(GridLoader.getUpdateIcon(context));
		if (updateAvailable) {
			// The update icon value is looked up as the name of a drawable in this package.
			// getIdentifier returns 0 when no such drawable exists, and then the icon is hidden
			// rather than left showing a stale image.
			int iconId = getResources().getIdentifier(GridLoader.getUpdateIcon(context), "drawable",
					getContext().getPackageName());
			if (iconId == 0) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setImageDrawable(getResources().getDrawable(iconId));
				icon.setVisibility(View.VISIBLE);
			}
			getTextNewUpdateAvailable().setText(GridLoader.getUpdateTitle(context));
			getTextUpdateNow().setText(GridLoader.getUpdateAction(context));
		}

		// Fallback texts: the stock dialog title, the stock button text and the app icon. The icon
		// is set visible explicitly so it shows whatever visibility the layout gave it.
		if (!updateAvailable) {
			textNewUpdateAvailable.setText(getResources().getString(AppResources.String.app_update_dialog_title));
			textUpdateNow.setText(getResources().getString(AppResources.String.app_update_dialog_button));
			icon.setImageDrawable(getResources().getDrawable(AppResources.Drawable.icon));
			icon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		// Clicks are routed to the inner layout rather than this view, so the clickable area is
		// the inner layout's bounds.
		innerLayout.setOnClickListener(onClickListener);
	}

	public TextView getTextUpdateNow() {
		return textUpdateNow;
	}

	public void setTextUpdateNow(String textUpdateNow) {
		this.textUpdateNow.setText(textUpdateNow);
	}

	public void setTextUpdateNow(int stringId) {
		this.textUpdateNow.setText(stringId);
	}

	public TextView getTextNewUpdateAvailable() {
		return textNewUpdateAvailable;
	}

	public void setTextNewUpdateAvailable(String textNewUpdateAvailable) {
		this.textNewUpdateAvailable.setText(textNewUpdateAvailable);
	}

	public void setTextNewUpdateAvailable(int stringId) {
		this.textNewUpdateAvailable.setText(stringId);
	}

	public ImageView getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(Bitmap bitmap) {
		backgroundImage.setImageBitmap(bitmap);
		// The same bitmap is shown both in the image view and as the inner layout's background.
		innerLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
	}

	public void setBackgroundImage(int resId) {
		backgroundImage.setImageResource(resId);
		innerLayout.setBackgroundResource(resId);
	}

	public ImageView getIcon() {
		return icon;
	}

	public void setIcon(ImageView icon) {
		// Only replaces the reference that getIcon returns; the view inside this layout is not
		// swapped.
		this.icon = icon;
	}

	public View getInnerLayout() {
		return innerLayout;
	}

	public void setInnerLayout(View innerLayout) {
		// Only replaces the stored reference; from then on, setOnClickListener and
		// setBackgroundImage act on the new view instead of the inflated one.
		this.innerLayout = innerLayout;
	}
}
