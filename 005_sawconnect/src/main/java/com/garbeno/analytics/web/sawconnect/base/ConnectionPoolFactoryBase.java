package com.garbeno.analytics.web.sawconnect.base;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.ssl.SSLConfig;
import com.garbeno.analytics.web.sawconnect.ConnectionPoolRegistry;
import com.garbeno.analytics.web.sawconnect.loadbalance.ConnectionPoolFactoryImpl;

import java.util.Map;

/**
 * Builds connection pools from an external configuration and reports each set of pools through a
 * callback.
 */
public abstract class ConnectionPoolFactoryBase
{
	@SuppressWarnings("PMD")
	public static class ClientConnection 
	{
		/**
		 * host name
		 */
		public String			m_strHost;
		
		/**
		 * port number
		 */
		public int 				m_port;
		
		/**
		 * Is SSL enabled 
		 */
		public boolean 			m_bSSLOn;
	}
	
	public static class ExternalConfigurationConnectionPoolConfig {

		/**
		 * The endpoints to connect to and the SSL configuration used for them.
		 */		
		public ClientConnection[] 		m_endpoints;
		public SSLConfig				m_sslConfig;
	}
	
	/**
	 * Pairs the map of server id to pool with the load balancer that chooses among them. Both are
	 * stored exactly as passed in.
	 */
	public static class ConnectionPools {
		
		private Map 		m_mapConPools;
		private LoadBalancerBase 	m_lb;
		protected ConnectionPools(Map mapConPools, LoadBalancerBase lb) {
			m_mapConPools = mapConPools;
			m_lb = lb;
		}
		
		public Map getConnectionPools() {
			return m_mapConPools;
		}
		
		public LoadBalancerBase getLoadBalancer() {
			return m_lb;
		}
	}
	
	/**
	 *  The ExternalConfiguration will just be passed back
	 */
	public static interface ExternalConfiguration {}
	
	/**
	 * Discover the configuration of the connection pools.
	 * Once fetched, it'll be passed back.
	 */
	public static interface DirectExternalConfiguration extends ExternalConfiguration {
		/**
		 * Fetch the configuration.
		 */
		public ExternalConfigurationConnectionPoolConfig getExternalConfiguration(AbstractConfig	c) throws Exception;
	}
	
	/**
	 * This is the notification wherein the configuration of connection pools will be passed in.
	 */
	public static interface ConfigurationChangeNotificationCallback {
		/**
		 * Called with each new set of pools. The implementation in TcpBridge replaces its current
		 * set.
		 */
		public void onConfigurationChanged(ConnectionPools cpt) throws Exception;
	}
	
	/**
	 * This is to get notified that a configuration subscription is ready now.
	 * The configuration subscription object is passed back.
	 */
	public static interface ExternalConfigurationChangeCallback {
		public void onConfigurationChanged(ExternalConfigurationConnectionPoolConfig configuration) throws Exception;
	}
	
	/**
	 * Configuration that is delivered through a callback.
	 */
	public static interface ExternalConfigurationThroughCallback extends ExternalConfiguration {
		/**
		 * Sets the callback that is notified of the configuration.
		 * 
		 * @throws Exception if the connection pools can't be set up now 
		 */
		public void setCallback(AbstractConfig	c, ExternalConfigurationChangeCallback callback) throws Exception;
	}
	
	/**
	 * Create connection pools using the default external configuration for the service.
	 *  
	 * @param c
	 * @param serviceName
	 * @param connectionPoolsRegistry used to maintain the registry of connection pools
	 * @param callback the notification method for the setup of, or the change to the set of servers
	 * 
	 * @return the default external configuration that was used
	 * 
	 * @throws Exception
	 */
	public ExternalConfigurationThroughCallback constructConnectionPools(AbstractConfig c, String serviceName, 
			ConnectionPoolRegistry connectionPoolsRegistry, ConfigurationChangeNotificationCallback callback)throws Exception  {
		// Resolves the default configuration for the service first, then lets the subclass build
		// the pools from it. The resolved configuration is returned to the caller.
		ExternalConfigurationThroughCallback 
			ec = getDefaultExternalConfiguration(c, serviceName);
		constructConnectionPools(c, ec, connectionPoolsRegistry, callback);
		return ec;
	}
	public abstract void constructConnectionPools(AbstractConfig c, 
			ExternalConfigurationThroughCallback configuration, 
			ConnectionPoolRegistry connectionPoolsRegistry, ConfigurationChangeNotificationCallback callback)
			throws AbstractConfigException;

	public abstract ExternalConfigurationThroughCallback getDefaultExternalConfiguration(AbstractConfig	c, String serviceName) throws Exception;
	
	/**
	 * Returns a new factory instance on every call.
	 */
	public static ConnectionPoolFactoryBase getDefault() {
		return new ConnectionPoolFactoryImpl();
	}
}
