/*
 * Checks, under Robolectric with the host surface and audio shadows, that a SharingIconsView built
 * in code hands the list given to setAppItems on to its adapter: one item in gives a count of one.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class SharingIconsViewTest {

	/** Inflated in the app (not in a layout editor), the grid holds the items it is given. */
	@Test
	public void inflatedGridShowsItsItems() {
		SharingIconsView grid = new SharingIconsView(RuntimeEnvironment.getApplication());
		// Called by hand, since a view made with new is never inflated, so nothing else calls it.
		grid.onFinishInflate();
		LinkedList<SharingListItem> items = new LinkedList<>();
		items.add(new SharingListItem());
		grid.setAppItems(items);
		assertEquals(1, grid.getAdapter().getCount());
	}
}
