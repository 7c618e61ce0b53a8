package oracle.bi.web.jaxwsutils;

import com.garbeno.analytics.web.jaxwsutils.sessionscache.BIPSSessionsCacheFactoryMaker;
import com.garbeno.analytics.web.jaxwsutils.sessionscache.SessionHelpers;

import java.util.Map;

import oracle.bi.web.common.AbstractConfig;
import oracle.bi.web.common.BridgeConfig;

public abstract class BIPSSessionsCacheFactory
{

	/**
	 * Function object for creating a new session, called by the BIPSSessionsCache objects as needed
	 * in order to create the sessions they manage. 
	 *
	 */
	public static abstract class SessionFactory
	{
		/**
		 * Creates a new session for use by a BIPSCache and its internal pool.  
		 * This session will NOT be used directly by the client.
		 * 
		 * @return session ID of the new session created 
		 * @throws Exception
		 */
		public abstract String createSession()
				throws Exception;

		/**
		 * Creates a new session for use by a BIPSCache and its internal pool.  
		 * This session will NOT be used directly by the client.
		 * 
		 * @param additionalParams map of additional parameter values
		 * @return session ID of the new session created 
		 * @throws Exception
		 */
		public String createSession(java.util.Map<String, String> additionalParams)
				throws Exception
		{
			// The default drops additionalParams. A factory that needs them overrides this
			// overload.
			return createSession();
		}
	}

	
	/**
	 * Creates a factory through BIPSSessionsCacheFactoryMaker.
	 */
	public static BIPSSessionsCacheFactory createFactory(oracle.bi.web.common.AbstractConfig config, Object broker)
			throws Exception
	{
		// The concrete factory comes from BIPSSessionsCacheFactoryMaker, since this class is
		// abstract.
		return BIPSSessionsCacheFactoryMaker.createFactory(config, broker);
	}

	public abstract BIPSSessionsCache createBIPSSoapCache(
			SessionFactory session_factory, String jndiName,
			com.garbeno.analytics.utils.AbstractConfig config)
			throws Exception;

	/**
	 * Housekeeping task.  Call this function periodically.
	 */
	public abstract void doHousekeeping();
	
	public abstract void shutdown();
	
	/**
	 * Delegates to SessionHelpers, so the mapping stays the same as the one the cache code uses.
	 */
	public static String serverIDFromSessionID(String SessionID)
	{
		return SessionHelpers.serverIDFromSessionID(SessionID);
	}

	
	public static oracle.bi.web.common.AbstractConfig createDefaultConfigForUIIntegration(com.garbeno.analytics.utils.AbstractConfig base)
	{
		com.garbeno.analytics.utils.AbstractConfig config = BIPSSessionsCacheFactoryMaker.createDefaultConfigForUIIntegration(base);
		// Wraps the result so that it has this package's AbstractConfig type.
		return new BridgeConfig(config);
	}
	
	public static com.garbeno.analytics.utils.AbstractConfig createDefaultConfigForSudoAccess(com.garbeno.analytics.utils.AbstractConfig base)
	{
		com.garbeno.analytics.utils.AbstractConfig config = BIPSSessionsCacheFactoryMaker.createDefaultConfigForSudoAccess(base);
		// A BridgeConfig also fits this return type, because this package's AbstractConfig extends
		// the base interface.
		return new BridgeConfig(config);
	}
	
}
