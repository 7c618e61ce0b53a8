/*
 * Builds the session-cache factory and assembles its configuration by combining a caller-supplied
 * config with defaults loaded from a properties resource on the classpath.
 */
package com.garbeno.analytics.web.jaxwsutils.sessionscache;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.DualConfig;
import com.garbeno.analytics.utils.PropertyFileConfig;

import java.io.IOException;
import java.io.InputStream;

import oracle.bi.web.jaxwsutils.BIPSSessionsCacheFactory;

public class BIPSSessionsCacheFactoryMaker
{
	public static BIPSSessionsCacheFactory createFactory(AbstractConfig config,Object soapinterface) throws Exception
	{
		return new BIPSSessionsCacheFactoryImpl(soapinterface,config);
	}
	
	/**
	 * Uses the UI-integration defaults resource.
	 */
	public static AbstractConfig createDefaultConfigForUIIntegration(AbstractConfig pConfig)
	{
		return createConfigWithDefaults(pConfig,"com/garbeno/analytics/web/jaxwsutils/sessionscache/UIIntegrationDefaultConfig.properties");
	}
	
	/**
	 * Uses the sudo-session defaults resource.
	 */
	public static AbstractConfig createDefaultConfigForSudoAccess(AbstractConfig pConfig)
	{
		return createConfigWithDefaults(pConfig, "com/garbeno/analytics/web/jaxwsutils/sessionscache/SudoSessionsDefaultConfig.properties");
	}

	private static AbstractConfig createConfigWithDefaults(AbstractConfig pConfig, String propFileName)
	{
		InputStream propStream = BIPSSessionsCacheFactoryMaker.class.getClassLoader().getResourceAsStream(propFileName);
		AbstractConfig result;
		try
		{
			PropertyFileConfig defaultConfig = new PropertyFileConfig(propStream, "Unknown");
			if (pConfig != null)
			{
				// Both sources are combined only when a caller config is given; with null, the
				// defaults alone are returned.
				result = new DualConfig(new AbstractConfig[]{pConfig,defaultConfig});
			}
			else
			{
				result = defaultConfig;
			}
		}
		catch (IOException ex)
		{
			// An IOException while reading the defaults becomes unchecked, so callers need not
			// declare it.
			throw new RuntimeException(ex);
		}
		finally
		{
			// The stream is closed whether or not loading succeeded, and a failure to close is
			// ignored.
			try
			{
				propStream.close();
			}
			catch (IOException e)
			{
			}
		}
		return result;
	}
}
