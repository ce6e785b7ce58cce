/*
 * Displays a full-screen promotion in a container layout: a looping slideshow of "promo/<key>.jpg"
 * frames, a text, a rotating sash and up to two buttons. Loading pauses the game through a
 * SoftPauseHandler. Unloading resumes it and then tells the activity, through onMenuChanged,
 * whether a button rather than the close icon ended the promo. The paid button opens the given URL
 * and finishes the activity, or starts a purchase of the upgrade id, and the free button calls
 * onSetup. In child mode both actions pass a parental gate first, the paid one only when skipping
 * is allowed.
 */
package com.ixtenix.talkingfriends.gui.view;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.engine.animation.FrameSource;
import com.ixtenix.funnetworks.ui.LazyImage;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.funnetworks.ui.dialog.O7ParentalGateDialogView;
import com.ixtenix.funnetworks.ui.dialog.ParentalGateDialog;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.SoftPauseHandler;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PromoView extends LazyImage {

	protected MainProxy activity;
	/**
	 * Parallel to frameDurations: frame i shows the image for promoKeys[i] for frameDurations[i]
	 * milliseconds.
	 */
	private String[] promoKeys;
	private int[] frameDurations;
	private String text;
	private int layoutId;
	private SoftPauseHandler controller;
	String url;
	String upgradeId;
	private static final String TAG = PromoView.class.getName();
	private TextView paidButton;
	private TextView freeButton;
	private String sashText;
	private String freeText;
	/**
	 * True when the paid or free button closed the promo; passed to onMenuChanged after unload.
	 */
	boolean closeRequested;
	boolean allowSkip = true;

	public PromoView(MainProxy activity, int layoutId, String[] keys,
			int[] frameDurations, String text, String url, String upgradeProductId,
			String paidBrightText, String paidHighlightText) {

		this.activity = activity;
		this.layoutId = layoutId;
		this.promoKeys = keys;
		this.frameDurations = frameDurations;
		this.url = url;
		this.upgradeId = upgradeProductId;
		this.text = text;
		this.sashText = null;
		this.freeText = null;
		controller = new SoftPauseHandler(this);
	}

	/**
	 * Sets whether the free button shows and the sash text; only isLoadable reads them, so this
	 * must come before the load to take effect.
	 */
	public final PromoView configure(boolean freeButtonVisibility, String sashText) {
		allowSkip = freeButtonVisibility;
		this.sashText = sashText;
		return activity.getSoftView();
	}

	@Override
	protected final boolean isLoadable() {
		controller.onPause();
		closeRequested = false;
		ViewGroup layout = (ViewGroup) activity.findViewById(layoutId);

		if (layout.getChildCount() > 0) {
			return false;
		}

		view = activity.getLayoutInflater().inflate(AppResources.Layout.promo, layout);
		layout.setVisibility(View.VISIBLE);
		view.setVisibility(View.VISIBLE);
		// The container consumes every touch, so the screen underneath gets none while the promo
		// is up.
		layout.setOnTouchListener(new View.OnTouchListener() {

			public final boolean onTouch(View v, MotionEvent me) {
				return true;
			}
		});
		paidButton = (TextView) view.findViewById(AppResources.Id.promoPaidBtn);
		freeButton = (TextView) view.findViewById(AppResources.Id.promoFreeBtn);
		
		final AnimationDrawable drawable = new AnimationDrawable();
		Map<String,Drawable> bitmaps = new HashMap<String, Drawable>();
		for(int i=0;i<promoKeys.length;i++){
			// Each distinct key is decoded once and reused, e.g. keys {"a","b","a"} load two
			// bitmaps but add three frames.
			if(!bitmaps.containsKey(promoKeys[i])){
				String file = "promo/" + promoKeys[i] +".jpg";
				FrameSource fs = new FrameSource(file);
				try {
					Bitmap bitmap = fs.loadBitmap(activity, false);
					bitmaps.put(promoKeys[i], new BitmapDrawable(activity.getResources(), bitmap));
				} catch (IOException e) {
					// The frame is left out when its file cannot be loaded.
				}
			}
			Drawable frameDrawable = bitmaps.get(promoKeys[i]);
			// A key whose file failed to load has no map entry, so its frame and duration are
			// dropped.
			if (frameDrawable != null) {
				drawable.addFrame(frameDrawable, frameDurations[i]);
			}
		}

		drawable.setOneShot(false);
		ImageView iv = (ImageView) activity.findViewById(AppResources.Id.slide);
		iv.setImageDrawable(drawable);
		// Starting is posted to the view's queue rather than done during inflation.
		iv.post(new Runnable() {

			@Override
			public void run() {
				drawable.start();

			}
		});

		// The paid button needs a target and a loaded purchase inventory.
		if (((url != null) || (upgradeId != null))
				&& (activity.getPurchaseManager() != null) && activity
						.getPurchaseManager().isInventoryLoaded()) {
			paidButton.setVisibility(View.VISIBLE);
		} else {
			paidButton.setVisibility(View.GONE);
		}

		if (allowSkip) {
			TalkingFriendsApplication.getSettings();
			freeButton.setVisibility(View.VISIBLE);
		} else {
			freeButton.setVisibility(View.GONE);
		}

		// never hide both buttons
		if ((paidButton.getVisibility() == View.GONE) && (freeButton
				.getVisibility() == View.GONE))
		{
			paidButton.setVisibility(View.VISIBLE);
		}
		
		((ImageView) view.findViewById(AppResources.Id.promoMenuButtonClose))
				.setOnTouchListener(new PressHighlighter() {

					@Override
					public void onRelease(View v, MotionEvent event) {
						super.onRelease(v, event);
						unload();
					}
				});

		PressHighlighter ph = new PressHighlighter() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				// Setting the flag before unload makes the posted onMenuChanged receive true; the
				// promo is removed before any gate dialog appears.
				closeRequested = true;
				unload();
				if (TalkingFriendsApplication.isChildMode() && allowSkip) {
					ParentalGateDialog dialog = new ParentalGateDialog(
							activity);
					dialog.view.setOnInputFinishedListener(new O7ParentalGateDialogView.OnInputFinishedListener() {
						
						@Override
						public void onInputFinished(Dialog dialog, boolean correct) {
							if (correct) {
								if (upgradeId == null) {
									activity.startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse(url)));
									activity.finish();
								} else {
									// The purchase starts only when createDialog returns null for
									// -11 and then for -14; a non-null result from the first call
									// skips the second.
									if (activity.createDialog(
											-11, null) == null
											&& activity.createDialog(
													-14,
													null) == null) {

										activity.getPurchaseManager().purchase(upgradeId);
										FlurryHelper.logEvent("UpgradeStarted");
									}
								}
							}
							dialog.dismiss();
						}
					});

					activity.createDialog(
							-23, dialog);
					
				} else {
					if (upgradeId == null) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
						activity.finish();
					} else {
						if (activity.createDialog(-11,
								null) == null
								&& activity.createDialog(
										-14,
										null) == null) {
							activity.getPurchaseManager().purchase(upgradeId);
							FlurryHelper.logEvent("UpgradeStarted");
						}
					}
				}
			}
		};
		paidButton.setOnTouchListener(ph);

		ph = new PressHighlighter() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				closeRequested = true;
				unload();

				// Unlike the paid button, the gate here depends on child mode alone, not on
				// allowSkip.
				if (TalkingFriendsApplication.isChildMode()) {
					ParentalGateDialog dialog = new ParentalGateDialog(
							activity);

					dialog.view.setOnInputFinishedListener(new O7ParentalGateDialogView.OnInputFinishedListener() {
						
						@Override
						public void onInputFinished(Dialog dialog, boolean correct) {
							if (correct) {
								activity.onSetup();
							}
							dialog.dismiss();
						}
					});
					
					activity.createDialog(
							-23, dialog);
				} else {
					activity.onSetup();
				}
			}

			
		};
		freeButton.setOnTouchListener(ph);

		TextView textview;
		RotateAnimation rotateAnim = (RotateAnimation) AnimationUtils
				.loadAnimation(activity, AppResources.Anim.noads);
		// fillAfter keeps the sash in its rotated end position after the animation finishes.
		rotateAnim.setFillAfter(true);
		textview = (TextView) activity.findViewById(AppResources.Id.noadsSashText);
		if (sashText != null) {
			textview.setText(sashText);
		}
		textview.setAnimation(rotateAnim);

		if (freeText != null) {
			freeButton.setText(freeText);
		}
		
		if (upgradeId != null && activity.getPurchaseManager() != null) {
			String realPrice = activity.getPurchaseManager().getPrice(upgradeId);
			if (realPrice != null) {
				// The literal "$0.99" in the promo_paid string is swapped for the store price;
				// with no price the button keeps its layout text.
				paidButton.setText(activity.getString(AppResources.String.promo_paid).replace("$0.99", realPrice));
			}
		}

		textview = (TextView) activity.findViewById(AppResources.Id.promotextview);
		textview.setText(text);
		return true;
	}

	@Override
	protected final boolean isUnloadable() {
		controller.onResume();

		ViewGroup layout = (ViewGroup) activity.findViewById(layoutId);
		layout.setOnTouchListener(null);
		layout.setVisibility(View.GONE);
		if (layout.getChildCount() > 0) {
			layout.removeAllViews();
		}
		// The view reference is cleared so the inflated views are not held between loads.
		view.setVisibility(View.GONE);
		view = null;
		// Posted so the activity is notified after unload returns; closeRequested is false when
		// the close icon ended the promo.
		layout.post(new Runnable() {
			
			@Override
			public void run() {
				activity.onMenuChanged(closeRequested);
			}
		});
		
		return true;
	}

}
