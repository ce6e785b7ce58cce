/*
 * Checks the child-mode screens of a launched game: the overlay with its on/off switch behind the
 * parental gate, and the bubble that appears when child mode is switched on. start launches Main
 * through GameHost, runs until a frame is drawn, then runs 300 ms more. bubble looks for a
 * ChildmodePopupView among the top-level layout's direct children. Player.end closes the host
 * after each test.
 */
package com.ixtenix.talkingfriends.gui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.funnetworks.ui.dialog.ParentalGateDialog;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.Player;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.ChildmodePopupView;
import com.ixtenix.talkingfriends.gui.Switch;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class ChildModeOverlayTest {

	final GameHost host = new GameHost();
	Main main;

	void start() throws Exception {
		main = host.launch();
		host.runUntil(10000, () -> host.framesDrawn() > 0);
		host.run(300);
	}

	// Only direct children of topLevel are searched; null means no bubble is shown.
	ChildmodePopupView bubble() {
		ViewGroup top = (ViewGroup) main.findViewById(AppResources.Id.topLevel);
		for (int i = 0; i < top.getChildCount(); i++) {
			if (top.getChildAt(i) instanceof ChildmodePopupView) {
				return (ChildmodePopupView) top.getChildAt(i);
			}
		}
		return null;
	}

	@After
	public void end() {
		Player.end(host);
	}

	@Test
	public void gameViewSwitchGoesThroughTheGateAndATouchClosesIt() throws Exception {
		start();
		// What the info action does when the game view is enabled.
		assertTrue(main.getChildModeOverlay().load());
		ViewGroup container = (ViewGroup) main.findViewById(AppResources.Id.childModeDialog);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertNotNull(main.findViewById(AppResources.Id.childModeDialogLayout));
		Switch toggle = (Switch) main.findViewById(AppResources.Id.childModeOffCheckbox);
		assertFalse(toggle.isChecked());
		// A longer label, on or off, widens the measured switch.
		toggle.measure(0, 0);
		int width = toggle.getMeasuredWidth();
		toggle.setTextOn("Child mode is on");
		toggle.measure(0, 0);
		assertTrue(toggle.getMeasuredWidth() > width);
		width = toggle.getMeasuredWidth();
		toggle.setTextOff("Child mode is off now");
		toggle.measure(0, 0);
		assertTrue(toggle.getMeasuredWidth() > width);
		// The click does not switch child mode itself; it opens a ParentalGateDialog, which
		// Player.latest returns.
		toggle.performClick();
		Dialog gate = Player.latest();
		assertTrue(gate instanceof ParentalGateDialog && gate.isShowing());
		// false gives a wrong answer: the switch must be back off and child mode still off.
		Player.answerGate(host, gate, false);
		assertFalse("a wrong answer puts the switch back", toggle.isChecked() || TalkingFriendsApplication.isChildMode());
		assertFalse("and asks nothing more", Player.latest() != gate && Player.latest().isShowing());
		toggle.performClick();
		Player.answerGate(host, Player.latest(), true);
		assertTrue(toggle.isChecked() && TalkingFriendsApplication.isChildMode());
		// A press on the container closes the overlay: its children are removed and it turns GONE.
		Player.press(host, container, 50);
		assertEquals(0, container.getChildCount());
		assertEquals(View.GONE, container.getVisibility());
	}

	@Test
	public void switchingChildModeOnShowsTheBubbleUntilTouched() throws Exception {
		start();
		assertNull(bubble());
		// The stored preference and the change callback together switch child mode on. The 200 ms
		// of run lets the bubble be added to the top-level layout.
		main.getPrefs().edit().putBoolean("childMode", true).commit();
		main.onChildModeChanged(true);
		host.run(200);
		ChildmodePopupView popup = bubble();
		assertNotNull(popup);
		assertEquals(View.VISIBLE, popup.bubbleLayout.getVisibility());
		// A 50 ms press on the bubble, then 300 ms of run, removes it from the top-level layout.
		Player.press(host, popup, 50);
		host.run(300);
		assertNull(bubble());
	}
}
