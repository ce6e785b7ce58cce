/*
 * Pairs of constant strings that name tracking events, read by position: index 0 is the event name
 * and index 1 is the group the event is reported under. Some groups hold several events, so the
 * group string alone does not identify an event.
 */
package com.ixtenix.funnetworks.tracker;

public interface TrackerEvents {
    /*
	 * Each entry holds two parts.
	 * 
	 * First part is the event name.
	 * 
	 * Second part is the name of the group the event belongs to.
	 */

    final static String[] newSession = {"new-session","session"};

    /**
     * All the events from here down to adjust share the group "gc", so only their first element
     * tells them apart.
     */
    final static String[] iap = {"iap","gc"};
    final static String[] clips = {"clips","gc"};

    final static String[] offersInt = {"offers-int","gc"};
    final static String[] offersExt = {"offers-ext","gc"};

    final static String[] addonPurchase = {"addon-p","gc"};
    final static String[] addonDownload = {"addon-d","gc"};
    final static String[] addonEu = {"addon-eu","gc"};
    final static String[] addonRestore = {"addon-r","gc"};
    final static String[] addonRestoreFailed = {"addon-rf","gc"};

	final static String[] addonLoad = {"addon-l","gc"};
	final static String[] addonLoadFailed = {"addon-lf","gc"};

	final static String[] adjust = {"adjust","gc"};

	final static String[] exchangeRate = {"exchange-rate","bee7"};

    final static String[] userSource = { "user_source","source" };

    final static String[] sharingEnabled = { "sharing-enabled","game-features" };

    final static String[] sharingQuestion = { "sharing-question","game-features" };

}
