package com.ixtenix.talkingfriends;

/**
 * One message of a popup notifier.
 */
public final class MsgElt {

	public static enum MessageType {
		CHILDMODE_BUBBLE, REWARD_BUBBLE
	}

	public final MessageType type;
	public int amount;
	public final int icon;
	public final String text;

	public MsgElt(MessageType type, String text) {
		this(type, 0, text);
	}

	public MsgElt(MessageType type, int icon, String text) {
		this.type = type;
		this.icon = icon;
		this.text = text;
	}
}
