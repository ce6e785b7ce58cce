/*
 * Wraps the array of rating records, unchanged, as its ratings field.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

/**
 * The body of the report-event request: the ratings not yet accepted by the server.
 */
public class RatingReport {
	public RatingRecord[] ratings;

	public RatingReport(RatingRecord[] ratings) {
		this.ratings = ratings;
	}
}
