/*
 * Forwards push subscription outcomes to the event bus as event -150. The event is posted
 * asynchronously on the bus's looper, with data true when cancelled and false when accepted.
 */
package com.ixtenix.talkingfriends.push;

import com.ixtenix.funnetworks.push.PushSubscribeListener;
import com.ixtenix.talkingfriends.events.EventDispatcher;

import org.springframework.util.Assert;

public final class PushBridge implements PushSubscribeListener {
	private final EventDispatcher eventBus;

	public PushBridge(EventDispatcher eventBus) {
		this.eventBus = eventBus;
		Assert.notNull(eventBus, "eventBus must not be null");
	}

	@Override
	public final void onCancelled() {
		eventBus.postEvent(-150, true);
	}

	@Override
	public final void onAccepted() {
		eventBus.postEvent(-150, false);
	}
}
