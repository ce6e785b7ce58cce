// Stands for the Facebook SDK's FacebookRequestError (plain stand-in).
package com.facebook;

/**
 * Carries only a message, with no error codes.
 */
public final class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
