/*
 * Hosts the replay screen: onCreate points the engine's drawing at this activity's surface, and
 * onDestroy hands it back to the application's main surface view. Playback starts once, on the
 * first onResume. The active flag, reported through isActive and settable through setActive,
 * follows onResume and onPause.
 */
package com.ixtenix.talkingfriends.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

import com.ixtenix.engine.Engine;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.ActiveListener;

/**
 * Replays the last recording: the engine draws the recorded frames on this activity's surface and
 * plays the recorded sounds (Recorder.startPlayback); at the end the recorder sets result 2 and
 * finishes the activity, and the engine goes back to the main activity's surface.
 */
public class AnimationPlayer extends Activity implements ActiveListener {

	private boolean active;
	private boolean started;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.play);
		Engine.getInstance().setSurfaceView((SurfaceView) findViewById(AppResources.Id.surface));
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		// started stays true after later resumes, so coming back to the screen does not restart
		// the replay.
		if (!started) {
			started = true;
			Engine.getInstance().recorder.startPlayback(this);
		}
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Engine.getInstance().setSurfaceView(TalkingFriendsApplication.getSurfaceView());
		super.onDestroy();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}
}
