package com.garbeno.analytics.web.j2eeutils;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.Version;

import java.io.File;
import java.util.logging.Logger;

import oracle.bi.endpointmanager.pub.HostPortListHelper;

/**
 * Config source that, within a WebLogic environment, uses the
 * WebLogic Domain to determine the OBIPS endpoints.
 * The Domain is determined from the System property domain.home.
 */
public class EndpointManagerConfigLoader implements AbstractConfig 
{
	private final static String CONFIG_PARAM_SAWSERVERS = "oracle.bi.presentation.sawservers";

	private final static String SYSTEM_PROPERTY_DOMAIN_HOME = "domain.home";
	
	private final static String COMPONENT_TYPE_OBIPS = "OBIPS";

	private final Logger logger;
	private boolean active;

	/**
	 * Active only when Version.is12c() and domain.home is set. This is decided once here, so a
	 * property set later is not seen.
	 */
	public EndpointManagerConfigLoader(Logger logger) 
	{
		this.logger = logger;

		active = Version.is12c();

		if (active)
		{
			// should be set via -Ddomain.home
			String domainHome = getDomainHome();
			logger.info("EndpointManagerConfigLoader; domain.home=" + domainHome);

			if (domainHome == null) {
				logger.warning("EndpointManagerConfigLoader; we are not running within a WebLogic Domain; ignoring Endpoint API");
				active = false;
			}
		}
	}

	private String getDomainHome() {
		return System.getProperty(SYSTEM_PROPERTY_DOMAIN_HOME);
	}

	@Override
	public String getConfigParam(String param) throws AbstractConfigException 
	{
		// Only sawservers is answered, and only while active. Every other key gets null.
		if (active && param.equals(CONFIG_PARAM_SAWSERVERS)) {
			return getSawservers();
		} else {
			return null;  // return null so base classes of DualConfig can handle
		}
	}

	/**
	 * Nothing to publish; always returns null.
	 */
	@Override
	public String getMyJavaServerInfo() throws AbstractConfigException 
	{
		return null;   
	}

	/**
	 * Get the 12c SawServer endpoint list. 
	 * @return the host ports, or null if none can be determined
	 */
	private String getSawservers() 
	{
		// domain.home is read again on each call rather than kept from the constructor.
		String hostPortValues = HostPortListHelper.getHostPorts(
				new File(getDomainHome())
				, COMPONENT_TYPE_OBIPS
		);
		if (hostPortValues == null) 
		{
			logger.warning("EndpointManagerConfigLoader; cannot determine any endpoints; delegating to next level of configuration");
			return null;
		}
		else
		{
			logger.info("EndpointManagerConfigLoader; endpoints: " + hostPortValues);
			return hostPortValues;
		}
	}
}
