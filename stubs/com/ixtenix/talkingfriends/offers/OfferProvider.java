package com.ixtenix.talkingfriends.offers;

/**
 * Stand-in for an offer wall provider of the offer SDK layer.
 */
public interface OfferProvider {
}
