/*
 * Turns each boolean flag into an int in the constructor; nothing stops several flags from being 1
 * together.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

/**
 * This user's rating of one video, as sent in a RatingReport: each flag 1 or 0.
 */
public class RatingRecord {
	public String videoId;
	public int up;
	public int down;
	public int offensive;

	public RatingRecord(String videoId, boolean up, boolean down, boolean offensive) {
		this.videoId = videoId;
		this.up = up ? 1 : 0;
		this.down = down ? 1 : 0;
		this.offensive = offensive ? 1 : 0;
	}
}
