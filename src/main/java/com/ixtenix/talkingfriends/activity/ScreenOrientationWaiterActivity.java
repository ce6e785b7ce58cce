/*
 * Waits until the device reaches a requested orientation, then starts a target activity and
 * finishes itself. The target package, class and orientation come from the launching intent's
 * extras. The check runs once in onCreate and again on each configuration change until a launch
 * has happened.
 */
package com.ixtenix.talkingfriends.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

public class ScreenOrientationWaiterActivity extends Activity {

	private boolean launched = false;
	private String mainPackageName, mainClassName;
	private int requestedOrientation;

	private static final String TAG = ScreenOrientationWaiterActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() - " + this);

		Bundle b = getIntent().getExtras();

		mainPackageName = b.getString("mainPackageName");
		mainClassName = b.getString("mainClassName");

		// The orientation has no usable default, so a missing key is rejected. The value is
		// compared with Configuration.orientation.
		if (!b.containsKey("reqScreenOrientation")) {
			throw new IllegalArgumentException("Missing value for 'reqScreenOrientation' in bundle");
		}
		this.requestedOrientation = b.getInt("reqScreenOrientation");

		if (getResources().getConfiguration().orientation == requestedOrientation) {
			launchMain();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged() - " + this);
		// launched blocks a second start if the orientation changes again before finish takes
		// effect.
		if (launched == false) {
			if (newConfig.orientation == requestedOrientation) {
				launchMain();
			}
		}
	}

	private void launchMain() {
		Log.d(TAG, "ready() - " + this);
		launched = true;
		Intent intent = new Intent(Intent.ACTION_MAIN);

		// All extras, including the three read here, are forwarded to the target activity.
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		intent.setClassName(mainPackageName, mainClassName);

		startActivity(intent);

		finish();
	}
	
}
