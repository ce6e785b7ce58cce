package com.ixtenix.talkingfriends.ad;

import java.util.Set;

/**
 * Stand-in for the ad SDK layer's floater (overlay ad) callbacks.
 */
public final class AdInterfaces {

	public interface FloaterListener {
		void floaterShown();
		void floaterHidden();
		boolean isFloater(Set<String> keywords);
		boolean positionInKeywords(String position, Set<String> keywords);
		int getFloaterID();
		int getPremiumID();
	}
}
