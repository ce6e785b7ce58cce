package com.ixtenix.talkingfriends.ad.postitial;

/**
 * Stand-in for the ad SDK layer's post-session ad callbacks.
 */
public interface PostitialCallback {
	void postitialRetrieved();
	void postitialShown();
	void clipLoaded();
	boolean canShowPostitial();
}
