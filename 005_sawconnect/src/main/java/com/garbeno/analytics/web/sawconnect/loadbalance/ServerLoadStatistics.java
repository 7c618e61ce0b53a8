package com.garbeno.analytics.web.sawconnect.loadbalance;

/**
 * Source of durations and byte counts of current requests, plus a sync object.
 */
public interface ServerLoadStatistics 
{

	public Object getSyncObject();
	
	// Durations and transmitted bytes of the current requests.
	public RequestsStats getCurRequestsStats();
	
}; // interface ServerLoadStatistics
