/*
 * Reads the oracle.bi.12c system property as a flag; absent means false.
 */
package com.garbeno.analytics.utils;

public class Version {

	private static final String SYSTEM_PROPERTY_IS12C = "oracle.bi.12c";

	private Version() {
	}

	public static boolean is12c() {
		return Boolean.getBoolean(SYSTEM_PROPERTY_IS12C);
	}
}
