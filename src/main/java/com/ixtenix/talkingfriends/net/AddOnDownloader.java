/*
 * Maps an add-on to folders on disk and checks which installs exist there. getAddOnDir builds the
 * path from the engine's current image height and a hash of the animation URL string.
 * findInstalledHeight and findUpdatableHeight scan the numeric subfolders that installedHeights
 * lists. The engine's static imageHeight is a shared input, so results change when that height
 * does.
 */
package com.ixtenix.talkingfriends.net;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;

import java.io.File;

/**
 * Finds an add-on's files on disk. An add-on's frames are installed under
 * addons/<id>/<image height>/<hash of the animation URLs they came from>/ in the assets
 * directory, so an install made for another image height or from older files can be told apart.
 */
public final class AddOnDownloader {

	public enum State {
		INSTALLED, INSTALLED_BUT_UPDATABLE, NOT_INSTALLED
	}

	/**
	 * The folder for the current image height; animationUrls null means the add-on's own.
	 */
	public File getAddOnDir(AddOn addOn, String animationUrls) {
		String urls = animationUrls == null ? addOn.getAnimationUrls() : animationUrls;
		return new File(new File(getAddOnRoot(addOn), String.valueOf(Engine.imageHeight)), versionKey(urls));
	}

	/**
	 * The highest other image height installed from these animation URLs, or 0.
	 */
	public int findInstalledHeight(AddOn addOn, String animationUrls) {
		int found = 0;
		for (int height : installedHeights(addOn)) {
			// The current height is excluded; of the other heights holding this hash the largest
			// wins, so installs at 320 and 640 give 640.
			if (height != Engine.imageHeight && height > found
					&& new File(new File(getAddOnRoot(addOn), String.valueOf(height)), versionKey(animationUrls)).exists()) {
				found = height;
			}
		}
		return found;
	}

	/**
	 * An image height holding an install from other animation URLs than the add-on's current
	 * ones: the current height only, or with anyHeight the highest such height; 0 if none.
	 */
	public int findUpdatableHeight(AddOn addOn, boolean anyHeight) {
		String current = versionKey(addOn.getAnimationUrls());
		int found = 0;
		for (int height : installedHeights(addOn)) {
			// Heights no larger than one already found are skipped, so with anyHeight the result
			// is the largest qualifying height.
			if ((anyHeight || height == Engine.imageHeight) && height > found) {
				String[] versions = new File(getAddOnRoot(addOn), String.valueOf(height)).list();
				if (versions != null) {
					for (String version : versions) {
						// One folder whose name differs from the current hash marks the height; a
						// height holding only the current hash does not count.
						if (!version.equals(current)) {
							found = height;
							break;
						}
					}
				}
			}
		}
		return found;
	}

	private static File getAddOnRoot(AddOn addOn) {
		return new File(new File(TalkingFriendsApplication.getAssetsDirectory(), "addons"), addOn.getId());
	}

	private static String versionKey(String animationUrls) {
		// null URLs hash like an empty string, so both map to the same folder.
		return ThreadUtil.hash(animationUrls == null ? "" : animationUrls);
	}

	private static int[] installedHeights(AddOn addOn) {
		String[] names = getAddOnRoot(addOn).list();
		// File.list returns null when the root is missing or not a directory; that counts as no
		// installs.
		if (names == null) {
			return new int[0];
		}
		int[] heights = new int[names.length];
		int n = 0;
		for (String name : names) {
			try {
				// n advances only on a parsed name, so non-numeric entries leave no gap and the
				// copy below trims the array to n.
				heights[n] = Integer.parseInt(name);
				n++;
			} catch (NumberFormatException e) {
				// not a height folder
			}
		}
		int[] result = new int[n];
		System.arraycopy(heights, 0, result, 0, n);
		return result;
	}
}
