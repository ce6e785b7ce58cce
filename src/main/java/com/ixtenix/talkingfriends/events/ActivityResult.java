/*
 * Mutable holder for the request code, result code and returned Intent of one activity result. The
 * no-argument constructor leaves both codes 0 and data null.
 */
package com.ixtenix.talkingfriends.events;

import android.content.Intent;

public final class ActivityResult {
	public int requestCode;
	public int resultCode;
	public Intent data;

	public ActivityResult() {
	}

	public ActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}

	@Override
	public final String toString() {
		return "ActivityResult [requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data + "]";
	}
}
