/*
 * An ImageView that steps through tease images on a timer and falls back to a default info image.
 * entries holds each tease followed by the default entry. startTimeout posts a TeaseTimeoutTask
 * after TEASE_ANIMATION_DELAY, and showNext(i, startTime) plays the hide animation for entry i
 * through a TeaseAnimationListener. lastShownTime works as a stamp: once it is raised, any
 * showNext call carrying an older startTime returns at once.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixtenix.talkingpierre.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.util.Assert;

public class InfoTeaseView extends ImageView {

	private static final long TEASE_ANIMATION_DELAY = 10500L;
	private static final long RE_ENABLE_DELAY = 1500L;

	private int infoImageId = R.drawable.infobtn;
	private int facebookImageId = R.drawable.facebookbtn;
	private int twitterImageId = R.drawable.twitterbtn;

	private TeaseEntry defaultEntry;
	List<TeaseEntry> entries;
	long lastShownTime = 0L;
	Animation currentAnimation;

	public InfoTeaseView(Context context) {
		super(context);
		init();
	}

	public InfoTeaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InfoTeaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		entries = new ArrayList<TeaseEntry>();

		Drawable d = getResources().getDrawable(infoImageId);
		defaultEntry = new TeaseEntry(infoImageId, d, TEASE_ANIMATION_DELAY);
		showDefaultImage();
	}

	public void setFacebookTeaseEnabled(boolean enabled) {
		if (enabled) {
			addTease(facebookImageId);

		} else {
			removeTease(facebookImageId);
		}
	}

	public void setTwitterTeaseEnabled(boolean enabled) {
		if (enabled) {
			addTease(twitterImageId);

		} else {
			removeTease(twitterImageId);
		}
	}
	
	/**
	 * Drops any existing pair for id first, so enabling twice adds no duplicate. It then appends
	 * the tease and a trailing default entry, keeping the tease/default pairing that removeTease
	 * relies on.
	 */
	private Drawable addTease(int id) {
		Assert.state(RE_ENABLE_DELAY > 0L);

		Drawable drawable = getResources().getDrawable(id);
		Assert.notNull(drawable);
		removeTease(id);

		TeaseEntry entry = new TeaseEntry(id, drawable, RE_ENABLE_DELAY);

		entries.add(entry);

		// You should always end with the default entry!!
		entries.add(defaultEntry);
		
		return drawable;
	}

	/**
	 * Removes the matching entry together with the entry right after it, which addTease always
	 * makes the default entry.
	 */
	private boolean removeTease(int id) {
		Iterator<TeaseEntry> it = entries.iterator();
		while (it.hasNext()) {
			TeaseEntry next = it.next();
			if (next.imageId == id) {
				it.remove();
				next = it.next();
				it.remove();
				return true;
			}
		}

		return false;
	}

	public final void startTimeout() {
		long startTime = System.currentTimeMillis();
		lastShownTime = startTime;

		showDefaultImage();

		// Example: started at t, the task fires at t+10500 ms. If markActive ran at t+3000,
		// lastShownTime is later than t and showNext ignores the call.
		postDelayed(new TeaseTimeoutTask(this, startTime), TEASE_ANIMATION_DELAY);
	}

	public final void markActive() {
		lastShownTime = System.currentTimeMillis();
		showDefaultImage();
	}

	private void showDefaultImage() {
		currentAnimation = null;
		setImageDrawable(defaultEntry.drawable);
	}

	protected final void showNext(int i, long startTime) {

		if (startTime < lastShownTime) {
			return;
		}

		// Past the last entry the cycle ends. The default image returns and the stamp is
		// refreshed, which also voids any pending callback carrying this run's startTime.
		if (i >= entries.size()) {
			lastShownTime = System.currentTimeMillis();

			showDefaultImage();
			return;
		}

		currentAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.buttonhide);
		currentAnimation.setAnimationListener(new TeaseAnimationListener(this, startTime, i));

		startAnimation(currentAnimation);
	}

	public void setInfoImageId(int infoImageId) {
		this.infoImageId = infoImageId;
	}

	public void setFacebookImageId(int facebookImageId) {
		this.facebookImageId = facebookImageId;
	}

	public void setTwitterImageId(int twitterImageId) {
		this.twitterImageId = twitterImageId;
	}

}
