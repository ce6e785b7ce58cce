/*
 * Shows a reward popup over the launched game and checks the text it puts into the popup's views.
 */
package com.ixtenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.MsgElt;
import com.ixtenix.talkingfriends.Player;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;

/** The reward popup over the scene. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class PopupNotifierTest {

	@Test
	public void aRewardShowsItsAmountAndDescription() throws Exception {
		GameHost host = new GameHost();
		Main main = host.launch();
		// show() must report true.
		assertTrue(new PopupNotifier(main, false).addMessage(MsgElt.MessageType.REWARD_BUBBLE, 5, "Five coins").show());
		// The views are read only after 100 ms of host time has run.
		host.run(100);
		assertEquals("Five coins", ((TextView) main.findViewById(AppResources.Id.popupFreeText)).getText().toString());
		// The amount appears as its decimal text, so 5 is shown as "5".
		assertEquals("5", ((TextView) main.findViewById(AppResources.Id.popupAmount)).getText().toString());
		Player.end(host);
	}
}
