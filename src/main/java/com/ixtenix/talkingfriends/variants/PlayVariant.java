/*
 * Variant whose isFeatureEnabled returns true and which replaces the base no-op purchase manager
 * with a GooglePurchaseManager built from the proxy, its session bus and the application title.
 */
package com.ixtenix.talkingfriends.variants;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.google.GooglePurchaseManager;

public final class PlayVariant extends AppSettings {
	@Override
	public final boolean isFeatureEnabled() {
		return true;
	}
	
	@Override
	public final PurchaseManager createPurchaseManager(MainProxy proxy) {
		return new GooglePurchaseManager(proxy, proxy.sessionBus, TalkingFriendsApplication.title);
	}
}
