/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException (closed AAR). Never
 * thrown by the stand-in AdvertisingIdClient; kept for the callers' catch clauses.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

	private final int connectionStatusCode;

	/**
	 * There is no repair Intent argument and no getIntent(), unlike the Play services class.
	 */
	public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
		super(message);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
