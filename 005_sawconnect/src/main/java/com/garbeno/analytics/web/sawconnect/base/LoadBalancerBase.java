package com.garbeno.analytics.web.sawconnect.base;

import java.io.PrintWriter;

/**
 * Maps a key, which may be null, to the server that should handle it.
 */
public interface LoadBalancerBase {
	/**
	 * Picks a server, taking the given key into account.
	 * 
	 * @param o key, may be null
	 * @return the picked server
	 */
	public Object pickServer(Object o);
	
	/**
	 * Dump the stats
	 * 
	 * @param out
	 */
	public void dumpStatistics(PrintWriter out);
}
