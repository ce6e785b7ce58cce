package com.ixtenix.talkingpierre;

import com.ixtenix.util.Bounds;

/**
 * Touch zones on the character in the 320x480 design space, as left, top, width, height (the
 * form TouchZone.setGeom takes). Where zones overlap, the one added later wins.
 */
public final class ButtonBounds {

	/** Head: poke (14) and swipe. */
	public final Bounds headBounds = new Bounds(110, 120, 100, 90);
	/** Body: hold (15) and release (21), swipe. */
	public final Bounds bodyBounds = new Bounds(110, 210, 100, 90);
	/** Foot on the right of the screen (the character's left foot): poke (16), swipe. */
	public final Bounds leftFootBounds = new Bounds(170, 300, 70, 70);
	/** Foot on the left of the screen (the character's right foot): poke (17), swipe. */
	public final Bounds rightFootBounds = new Bounds(80, 300, 70, 70);
	/** Shelf above the character: pick an object (19). */
	public final Bounds shelfBounds = new Bounds(40, 50, 240, 60);
	/** Fridge at the left: hold to spray (10, 22). */
	public final Bounds fridgeBounds = new Bounds(10, 200, 80, 100);
	/** Counter at the right: blender (20). */
	public final Bounds blenderBounds = new Bounds(240, 200, 70, 90);
	/** Blender volume: hold or swipe lowers it (24), release raises it (25). */
	public final Bounds volumeBounds = new Bounds(240, 120, 70, 70);
	/** Head while the guitar plays: poke (14). */
	public final Bounds guitarHeadBounds = new Bounds(110, 110, 100, 80);
}
