// Stands for the Facebook SDK's FacebookException (plain stand-in).
package com.facebook;

public class FacebookException extends RuntimeException {
	/**
	 * Takes only a message; the SDK class also accepts a cause.
	 */
	public FacebookException(String message) {
		super(message);
	}
}
