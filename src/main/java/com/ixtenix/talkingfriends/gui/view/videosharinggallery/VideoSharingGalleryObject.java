/*
 * Models one gallery video read from a JSON object: display text, tracking URLs and counters.
 * parseJSONVideoListObject is the only code here that fills those fields. After that only the
 * rating methods change the counts, and userRating lets one user's vote move each count at most
 * once. The impression, visible and removed flags are view state set by callers. equals and
 * hashCode both go by the id without regard to case, so objects can serve as keys in hash-based
 * collections.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import org.json.JSONObject;

/**
 * One video of the gallery lists. The grid's "videoLists" entries and the cached list files use
 * the same keys: videoId (required), title, description, author, thumbnailUrl, impUrl, clickUrl,
 * promoUrl, promoText, thumbsUpCount, thumbsDownCount, viewCount and duration (seconds).
 * Two objects are equal when their video ids are, ignoring case.
 */
public class VideoSharingGalleryObject {

	private String videoId;
	private String title;
	private String description;
	private String author;
	private String thumbnailUrl;
	private String impUrl;
	private String clickUrl;
	private String promoUrl;
	private String promoText;
	private int thumbsUpCount;
	private int thumbsDownCount;
	private int viewCount;
	private int duration;
	/** This user's own rating: 1 up, -1 down, 0 none. */
	private int userRating;
	private boolean impressionShown;
	/**
	 * transient: Java serialization leaves visible and removed out, so they come back false.
	 */
	private transient boolean visible;
	private transient boolean removed;

	/**
	 * Returns null for an entry without a video id.
	 */
	public static VideoSharingGalleryObject parseJSONVideoListObject(JSONObject json) {
		// The null fallback gives null for a missing key, and an empty id is rejected the same
		// way.
		String videoId = json.optString("videoId", null);
		if (videoId == null || videoId.length() == 0) {
			return null;
		}
		VideoSharingGalleryObject video = new VideoSharingGalleryObject();
		video.videoId = videoId;
		video.title = json.optString("title", null);
		video.description = json.optString("description", null);
		video.author = json.optString("author", null);
		video.thumbnailUrl = json.optString("thumbnailUrl", null);
		video.impUrl = json.optString("impUrl", null);
		video.clickUrl = json.optString("clickUrl", null);
		video.promoUrl = json.optString("promoUrl", null);
		video.promoText = json.optString("promoText", null);
		// Counts that are missing or not numeric default to 0.
		video.thumbsUpCount = json.optInt("thumbsUpCount", 0);
		video.thumbsDownCount = json.optInt("thumbsDownCount", 0);
		video.viewCount = json.optInt("viewCount", 0);
		video.duration = json.optInt("duration", 0);
		return video;
	}

	/** Counts this user's thumb up once, taking back an earlier thumb down. */
	public final void rateThumbsUp() {
		// Example: 4 up and 2 down after an earlier thumb down become 5 up and 1 down; a second
		// thumb up then changes nothing.
		if (userRating == 1) {
			return;
		}
		if (userRating == -1) {
			thumbsDownCount--;
		}
		thumbsUpCount++;
		userRating = 1;
	}

	/** Counts this user's thumb down once, taking back an earlier thumb up. */
	public final void rateThumbsDown() {
		// The mirror of rateThumbsUp: from a thumb up, 5 up and 1 down become 4 up and 2 down.
		if (userRating == -1) {
			return;
		}
		if (userRating == 1) {
			thumbsUpCount--;
		}
		thumbsDownCount++;
		userRating = -1;
	}

	public final String getVideoId() {
		return videoId;
	}

	public final String getTitle() {
		return title;
	}

	public final String getDescription() {
		return description;
	}

	public final String getAuthor() {
		return author;
	}

	public final String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public final String getImpUrl() {
		return impUrl;
	}

	public final String getClickUrl() {
		return clickUrl;
	}

	public final String getPromoUrl() {
		return promoUrl;
	}

	public final String getPromoText() {
		return promoText;
	}

	public final int getThumbsUpCount() {
		return thumbsUpCount;
	}

	public final int getThumbsDownCount() {
		return thumbsDownCount;
	}

	public final int getViewCount() {
		return viewCount;
	}

	public final int getDuration() {
		return duration;
	}

	public final boolean isImpressionShown() {
		return impressionShown;
	}

	public final void setImpressionShown(boolean impressionShown) {
		this.impressionShown = impressionShown;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean isRemoved() {
		return removed;
	}

	public final void setRemoved(boolean removed) {
		this.removed = removed;
	}

	@Override
	public boolean equals(Object o) {
		// An object without an id equals no object; parseJSONVideoListObject never builds one.
		return o instanceof VideoSharingGalleryObject && videoId != null
				&& videoId.equalsIgnoreCase(((VideoSharingGalleryObject) o).videoId);
	}

	@Override
	public int hashCode() {
		// Lower-casing matches the case-blind equals, so "AbC" and "abc" share a hash.
		return videoId == null ? 0 : videoId.toLowerCase().hashCode();
	}
}
