/*
 * Contract for per-server statistics: it records completed requests by type and in-flight load,
 * yields a server weight, and can dump, reset or stop its collection.
 */
package com.garbeno.analytics.web.sawconnect.loadbalance;

import java.io.PrintWriter;

public interface LoadBalancerDataCollector
{
    /**
     * Request types given to onRequestCompleted.
     */
    static public final int REQUEST_NORMAL=0;
    static public final int REQUEST_PING=1;
    static public final int REQUEST_CONNECT=2;
    
    public void onRequestCompleted(long lTimePassedMls, long lDataTransmittedDown, boolean bSucc, int nRequestType);
    public void setServerLoadStatistics(ServerLoadStatistics stats);
    double getServerK();
    void dumpStatistics(PrintWriter out);
    void onServerRestarted();
    void shutdown();
}
