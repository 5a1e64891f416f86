/*
 * Stand-in for the ad service's AdRequest (shrunk names kept): ads are not served here, so it
 * carries nothing.
 */
package com.google.ads;

public class AdRequest {
	/** The test-device name of an emulator. */
	public static final String a = "emulator";

	/** Names a test device and returns this request. */
	public AdRequest a(String testDevice) {
		return this;
	}
}
