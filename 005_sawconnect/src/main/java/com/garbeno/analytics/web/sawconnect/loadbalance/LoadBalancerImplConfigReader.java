/*
 * Builds a LoadBalancerImplConfig from an AbstractConfig. It starts from a new config that holds
 * its field defaults, then reads each parameter through the inherited typed getters, passing the
 * field's current default as the fallback argument. The getters are called with false as their
 * last argument throughout. Only the strategy value is interpreted here: its text is mapped onto
 * one of the two strategy constants. The returned object is what LoadBalancerImpl and each
 * LoadBalancerDataCollectorImpl it creates read their settings from.
 */
package com.garbeno.analytics.web.sawconnect.loadbalance;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.AbstractConfigReader;

public class LoadBalancerImplConfigReader extends AbstractConfigReader {
	/**
	 * Parameter keys looked up in the AbstractConfig, one for each LoadBalancerImplConfig field
	 * that readLBConfig fills.
	 */
	private static String strKeepSessionThresholdKParam = "oracle.bi.presentation.sawconnect.loadbalance.KeepSessionThresholdK";
    private static String strThreadStorageUpdateFreqMls = "oracle.bi.presentation.sawconnect.loadbalance.ThreadStorageUpdateFreqMls";
    private static String strStrategy = "oracle.bi.presentation.sawconnect.loadbalance.Strategy";
    private static String strAlwaysKeepSessionAffiliaion = "oracle.bi.presentation.sawconnect.loadbalance.AlwaysKeepSessionAffiliation";
    private static String strHowLongHistoricalDataIsRelevantMls = "oracle.bi.presentation.sawconnect.loadbalance.HistoricalDataIsRelevantMls";
    private static String strStatisticsUpdateTime = "oracle.bi.presentation.sawconnect.loadbalance.StatisticsUpdateTimeMls";
    private static String strNumberOfPingFailedBeforeDeclaredDead = "oracle.bi.presentation.sawconnect.loadbalance.NumberOfPingFailedBeforeDeclaredDead";
    private static String strExpectedReqThinkTimeMls = "oracle.bi.presentation.sawconnect.loadbalance.ExpectedReqThinkTimeMls";
    private static String strExpectedBytesPerMls = "oracle.bi.presentation.sawconnect.loadbalance.ExpectedBytesPerMls";
    private static String strTooBadReqQuality = "oracle.bi.presentation.sawconnect.loadbalance.TooBadReqQuality";
    private static String strErrorK = "oracle.bi.presentation.sawconnect.loadbalance.ErrorK";
    private static String strHangingReqK = "oracle.bi.presentation.sawconnect.loadbalance.HangingReqK";
    private static String strRequestBurstBarrier = "oracle.bi.presentation.sawconnect.loadbalance.RequestBurstBarrier";
    
    public LoadBalancerImplConfigReader() {
    }   
    
    public LoadBalancerImplConfig readLBConfig(AbstractConfig config) throws AbstractConfigException {

    	LoadBalancerImplConfig ret = new LoadBalancerImplConfig();
    	// LoadBalancerImpl divides this by the pool count to get the share a current server must
    	// exceed to keep its session; with the default 0, any server with a positive share keeps
    	// it.
    	ret.m_dblKeepSessionThresholdK = this.getDoubleParam(config, strKeepSessionThresholdKParam, ret.m_dblKeepSessionThresholdK, false);        
    	// Maximum age in milliseconds of a thread's cached cumulative coefficients before
    	// pickServer rebuilds them, 15000 by default.
    	ret.m_lUpdateFreqMls = this.getLongParam(config,strThreadStorageUpdateFreqMls, ret.m_lUpdateFreqMls, false);
    	// A null default lets an absent parameter fall through to the random strategy below.
    	String temp = this.getStringParam(config,strStrategy, null, false);
		// The comparison ignores case, so "LoadBalance" also selects the weighted random strategy.
		if(temp == null || temp.compareToIgnoreCase("loadbalance") == 0) {
			ret.m_nStrategy = LoadBalancerImplConfig.LOADBALANCE_RANDOM;
		}
		else {
			if(temp.compareToIgnoreCase("failover") == 0) {
				ret.m_nStrategy = LoadBalancerImplConfig.LOADBALANCE_FAILOVER;	    
			}
			else { 
				// Any other text, for example "roundrobin", is reported through
				// throwIncorrectParamValue under the strategy key.
				this.throwIncorrectParamValue(strStrategy, temp);
			}		    
    	}						
    	// When true, pickServer keeps any current key that maps to a known pool, whatever its load
    	// share.
    	ret.m_alwaysKeepSessionAffiliation = this.getBooleanParam(config,strAlwaysKeepSessionAffiliaion, ret.m_alwaysKeepSessionAffiliation, false);
        // These fields are not read by LoadBalancerImpl itself; it passes the whole config to each
        // LoadBalancerDataCollectorImpl it creates.
        ret.m_dblHowLongHistoricalDataIsRelevantMls = this.getDoubleParam(config,strHowLongHistoricalDataIsRelevantMls, ret.m_dblHowLongHistoricalDataIsRelevantMls, false);
        ret.m_nStatisticsUpdateTime =  this.getIntParam(config,strStatisticsUpdateTime, ret.m_nStatisticsUpdateTime, false);
        ret.m_nNumberOfPingFailedBeforeDeclaredDead = this.getIntParam(config,strNumberOfPingFailedBeforeDeclaredDead, ret.m_nNumberOfPingFailedBeforeDeclaredDead, false);
        ret.m_nExpectedReqThinkTimeMls = this.getIntParam(config,strExpectedReqThinkTimeMls, ret.m_nExpectedReqThinkTimeMls, false);
        ret.m_ExpectedBytesPerMls = this.getDoubleParam(config,strExpectedBytesPerMls, ret.m_ExpectedBytesPerMls, false);
        ret.m_dblTooBadReqQuality = this.getDoubleParam(config,strTooBadReqQuality, ret.m_dblTooBadReqQuality, false);
        ret.m_dblErrorK = this.getDoubleParam(config,strErrorK, ret.m_dblErrorK, false);
        ret.m_dblHangingReqK = this.getDoubleParam(config,strHangingReqK, ret.m_dblHangingReqK, false);
        ret.m_dblRequestBurstBarrier = this.getDoubleParam(config,strRequestBurstBarrier, ret.m_dblRequestBurstBarrier, false);
    	
    	return ret;
    }        
}
