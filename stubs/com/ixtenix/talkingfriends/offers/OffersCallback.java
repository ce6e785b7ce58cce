package com.ixtenix.talkingfriends.offers;

import com.ixtenix.talkingfriends.options.BaseOptions;

/**
 * Stand-in for the offer SDK layer's callbacks into the game.
 */
public interface OffersCallback {
	void gotPoints(OfferProvider provider, int points);
	void gotMiscPoints(String source, int points);
	void gotClipPoints(BaseOptions options, int points);
	int offersPointsDivisor();
	boolean useOffers();
	int getExchangeRate(String packId);
}
