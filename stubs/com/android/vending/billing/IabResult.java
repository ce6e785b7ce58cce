// Stand-in for Google Play in-app billing's helper classes (com.android.vending.billing): the
// outcome of one billing call, as a response code (0 = OK) and a message.
package com.android.vending.billing;

public class IabResult {
	final int response;
	final String message;

	/**
	 * Keeps the message as given; the library appends the response's description.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
