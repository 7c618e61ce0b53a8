/*
 * Builds a ConnectionPoolConfig from an AbstractConfig, one named key per field, each falling back
 * to the default passed in. Idle and heartbeat times are read in whole seconds and multiplied by
 * 1000, while the two socket timeouts are read as fractional seconds. SSL settings come from the
 * internal client config when the version check passes, from prefixed keys when the secure flag is
 * set, and stay null otherwise. The maximum connection count is read last, with a default derived
 * from the processor count.
 */
package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.AbstractConfigReader;
import com.garbeno.analytics.utils.ConfigWithPrefix;
import com.garbeno.analytics.utils.SystemCaps;
import com.garbeno.analytics.utils.Version;
import com.garbeno.analytics.utils.ssl.SSLCentralRoleConfig;
import com.garbeno.analytics.utils.ssl.SSLConfigReader;

public class ConnectionPoolConfigReader extends AbstractConfigReader {

	final String m_strSAWServerParam = "oracle.bi.presentation.SAWServer.Host";
  final String m_strSAWServerPort = "oracle.bi.presentation.SAWServer.Port";
  
  final long m_lDefaultPort = 9710;

	final String m_strMinConnections = "oracle.bi.presentation.sawconnect.ConnectionPool.MinConnections";
	final int m_lDefaultMinConnections = 0;

	final String m_strMaxConnections = "oracle.bi.presentation.sawconnect.ConnectionPool.MaxConnections";
	
	//These 2 parameters are used to calculate the MaxConnections if user does not specify MaxConnections.
	final double    m_lMaxConnectionsSlope = 4.92;
	/**
	 * Default maximum is ceil(4.92 × processors) + 118. For example, 8 processors give ceil(39.36)
	 * = 40, so 158.
	 */
	final int 	      m_lMaxConnectionsConstant = 118;
	
	final String m_strConnectionIdleTime = "oracle.bi.presentation.sawconnect.ConnectionPool.ConnectionIdleTimeInSec";
	/**
	 * Seconds; multiplied by 1000 to give 240000 ms, which replaces the 6-minute default in
	 * ConnectionPoolConfig.
	 */
	final long m_lDefaultIdleDuration = 4 * 60;

	final String m_strIdleTimeEnforcerFreq = "oracle.bi.presentation.sawconnect.ConnectionPool.IdleTimeEnforcerFreqInSec";
	final long m_lDefaultIdleTimeEnforcerFreq = 30;

	final String m_strShortHeartbeatFreq = "oracle.bi.presentation.sawconnect.ConnectionPool.HeartbeatFreqInSec";
	final String m_strLongHeartbeatFreq = "oracle.bi.presentation.sawconnect.ConnectionPool.LongHeartbeatFreqInSec";
  final String m_strNoDelayParam = "oracle.bi.presentation.sawconnect.ConnectionPool.TcpNoDelay";

	/**
	 * In seconds. 10 and 30 give the pool a ratio of three short heartbeats per long one.
	 */
	final long m_lShortHeartbeatFreqSec = 10;
	final long m_lLongHeartbeatFreqSec = 30;
	final String m_strSecure = "oracle.bi.Secure";
	final String m_strSocketFactory = "oracle.bi.presentation.SAWServer.SocketFactory";
	final String m_strUseNewSocketForHeartbeat = "oracle.bi.presentation.sawconnect.ConnectionPool.UseNewSocketForHeartbeat";
	
	final String m_strWaitForSocketTimeout = "oracle.bi.presentation.sawconnect.ConnectionPool.WaitForSocketTimeoutSec";
	final String m_strSocketReadTimeout = "oracle.bi.presentation.sawconnect.ConnectionPool.SocketReadTimeoutSec";
	
  public ConnectionPoolConfig readConnectionPoolConfig(AbstractConfig cfg) throws AbstractConfigException {
    ConnectionPoolConfig info = new ConnectionPoolConfig();
    
  	// The default passed here is null, not the config class's own host value.
  	info.m_strDefaultHost = getStringParam(cfg, m_strSAWServerParam, null, false);
  	info.m_nDefaultPort = (int)getLongParam(cfg, m_strSAWServerPort, m_lDefaultPort, false);
  	
  	info.m_nMinConnections = (int)getLongParam(cfg, m_strMinConnections, m_lDefaultMinConnections, false);
  	// The cast and the multiplication by 1000 happen in int before widening to long, so the result
  	// is correct only up to 2147483 seconds.
  	info.m_lIdleDurationMls = (int)getLongParam(cfg, m_strConnectionIdleTime, m_lDefaultIdleDuration, false) * 1000;
  	info.m_lIdleCheckFreqMls = (int)getLongParam(cfg, m_strIdleTimeEnforcerFreq, m_lDefaultIdleTimeEnforcerFreq, false) * 1000;
  	
  	// Multiplied in long, so large second values keep their range here.
  	info.m_lShortHeartbeatFreqMls = getLongParam(cfg, m_strShortHeartbeatFreq, m_lShortHeartbeatFreqSec, false)*1000;
  	info.m_lLongHeartbeatFreqMls = getLongParam(cfg, m_strLongHeartbeatFreq, m_lLongHeartbeatFreqSec, false)*1000;
  	
  	info.m_bUseNewSocketForHearbeat = getBooleanParam(cfg, m_strUseNewSocketForHeartbeat, false, false);
  	info.m_bTcpNoDelay = getBooleanParam(cfg, m_strNoDelayParam, info.m_bTcpNoDelay, false);

  	// The current millisecond default is converted to seconds (60000 gives 60.0) and used as the
  	// fallback. Fractional input such as 1.5 becomes 1500 ms, and any remainder below a
  	// millisecond is truncated.
  	info.m_nWaitForSocketTimeoutMls = (int)(getDoubleParam(cfg, m_strWaitForSocketTimeout, ((double)info.m_nWaitForSocketTimeoutMls)/1000, false)*1000);
  	info.m_nSocketReadTimeoutMls = (int)(getDoubleParam(cfg, m_strSocketReadTimeout, ((double)info.m_nSocketReadTimeoutMls)/1000, false)*1000);
  	
  	// The version check takes precedence over the secure flag.
  	if(Version.is12c()) {
  		info.m_sslConfig = SSLCentralRoleConfig.internalClientSSLConfig(null);
  	}
  	else if(getBooleanParam(cfg, m_strSecure, false, false)){
  		SSLConfigReader reader = new SSLConfigReader();
  		info.m_sslConfig = reader.readSSLConfig(new ConfigWithPrefix(cfg, "oracle.bi.ssl."));
  	}
  	
  	// The default is computed on each call, from the processor count at read time.
  	info.m_nMaxConnections = (int)getLongParam(cfg, m_strMaxConnections, getDefaultMaxConnections(), false);
  	
    return info;
  }
  
  protected int getDefaultMaxConnections() {
  	return (int)Math.ceil(m_lMaxConnectionsSlope*SystemCaps.numProcessors())+m_lMaxConnectionsConstant;	
  }
}
