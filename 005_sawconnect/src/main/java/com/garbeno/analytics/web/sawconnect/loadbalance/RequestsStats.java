/*
 * Pairs the request-duration and transmitted-byte arrays, storing the given array references
 * without copying them.
 */
package com.garbeno.analytics.web.sawconnect.loadbalance;

public class RequestsStats {
	public RequestsStats(long[] durationMls, long[] lBytesTransmitted) {
		m_DurationMls = durationMls;
		m_lBytesTransmitted = lBytesTransmitted;
	}
	public long[] m_DurationMls;
	public long[] m_lBytesTransmitted;
}
