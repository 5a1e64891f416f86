/*
 * Stand-in for the ad service's AdRequest (shrunk names kept): it only collects the test devices
 * that the app names.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	/** The test-device name of an emulator. */
	public static final String a = "emulator";

	private final Set<String> testDevices = new HashSet<String>();

	/** Adds a test device and returns this request. */
	public AdRequest a(String testDevice) {
		testDevices.add(testDevice);
		return this;
	}
}
