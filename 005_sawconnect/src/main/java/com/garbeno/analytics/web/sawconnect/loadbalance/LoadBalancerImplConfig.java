package com.garbeno.analytics.web.sawconnect.loadbalance;

// Configuration parameters for LoadBalancerImplementation part.
public class LoadBalancerImplConfig {
	// Strategy of requests distribution
	public static final int LOADBALANCE_RANDOM = 1;
	/**
	 * Selected by the value "failover".
	 */
	public static final int LOADBALANCE_FAILOVER = 2;
	
    public double m_dblKeepSessionThresholdK = 0;    
    public long m_lUpdateFreqMls = 15000;
    public int m_nStrategy = LOADBALANCE_RANDOM;
    public boolean m_alwaysKeepSessionAffiliation = false;
    /**
     * 20*60*1000 = 1,200,000 ms, that is, 20 minutes.
     */
    public double m_dblHowLongHistoricalDataIsRelevantMls = 20*60*1000;
    /**
     * 5*1000 = 5000 ms.
     */
    public int m_nStatisticsUpdateTime = 5*1000;
    
    // if server failed to return result after this_amount of pings, 
    // suppose that it died.
    public int m_nNumberOfPingFailedBeforeDeclaredDead = 2;	
    public int m_nExpectedReqThinkTimeMls = 3000;
	/**
	 * 5*1000 = 5000 bytes per ms.
	 */
	public double m_ExpectedBytesPerMls = 5*1000;
    public double m_dblTooBadReqQuality = 30.0;
    public double m_dblErrorK = 3.0;
    public double m_dblHangingReqK = 3.0;
    public double m_dblRequestBurstBarrier = 30;
}
