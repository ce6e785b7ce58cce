/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException (part of the
 * closed play-services AAR): thrown when Play services are not on the device, which is always
 * the case here.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available (" + errorCode + ")");
		this.errorCode = errorCode;
	}
}
