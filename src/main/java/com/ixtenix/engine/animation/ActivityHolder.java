/*
 * Holds an Activity reference for subclasses; the setter returns this so calls can be chained.
 */
package com.ixtenix.engine.animation;

import android.app.Activity;

public abstract class ActivityHolder {
	protected Activity activity;

	public final ActivityHolder setActivity(Activity activity) {
		this.activity = activity;
		return this;
	}
}
