package com.garbeno.analytics.web.j2eeutils;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.DualConfig;
import com.garbeno.analytics.utils.PropertyFileConfig;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Static methods for loading config information for the SAWBridge in Java EE
 * environments. 
 * 
 * It will always return a valid AbstractConfig object if no
 * exception is thrown, although sometimes it can be a "null" object (i.e.,
 * one which never returns values for any key). This will happen if...
 *    a) No config file is found and oracle.bi.presentation.sawbridge.ConfigFilePath is not set (as a ServletContext parameter)
 *    b) Cannot use Endpoint API
 * 
 * It is important to verify that the AbstractConfig object returned has necessary config information for operation.
 * 
 */
public class AbstractConfigLoader 
{
	/**
	 * Hides whether parameters come from a servlet, a filter or a context, so every overload
	 * shares one lookup order.
	 */
	private interface ConfigSource
	{
		String getInitParameter(String name);
		AbstractConfig createConfig();
	}

	final static String CONFIG_FILE_PATH_PARAM = "oracle.bi.presentation.sawbridge.ConfigFilePath";

	/**
	 * Create the AbstractConfig using the provided ServletConfig.
	 * @param baseConfig
	 * @param logger
	 * @throws ServletException
	 */
	public static AbstractConfig createAbstractConfig(final ServletConfig baseConfig, Logger logger) throws ServletException
	{
		return createAbstractConfigImpl(
				new ConfigSource() 
				{
					public AbstractConfig createConfig() 
					{
						return ServletConfigFactory.createConfig(baseConfig);
					}

					public String getInitParameter(String name)
					{
						return baseConfig.getInitParameter(name);
					}
				}
			, logger
		);
	}

	/**
	 * Create the AbstractConfig using the provided FilterConfig.
	 * @param baseConfig FilterConfig implementation
	 * @param logger
	 * @throws ServletException
	 */
	public static AbstractConfig createAbstractConfig(final FilterConfig baseConfig, Logger logger) throws ServletException
	{
		return createAbstractConfigImpl(
				new ConfigSource() 
				{
					public AbstractConfig createConfig() 
					{
						return ServletConfigFactory.createConfig(baseConfig);
					}

					public String getInitParameter(String name)
					{
						return baseConfig.getInitParameter(name);
					}
				}
			, logger
		);
	}
	/**
	 * 
	 * @param baseConfig FilterConfig implementation
	 * @param configFilePath optional configFilePath to use.  If blank/null, then the default per 
	 * normal semantics will be in effect.
	 * @param logger
	 * @throws ServletException
	 */
	public static AbstractConfig createAbstractConfig(final FilterConfig baseConfig, String configFilePath, Logger logger) 
		throws ServletException
	{
		return createAbstractConfigImpl(
				new ConfigSource() 
				{
					public AbstractConfig createConfig() 
					{
						return ServletConfigFactory.createConfig(baseConfig);
					}

					public String getInitParameter(String name)
					{
						return baseConfig.getInitParameter(name);
					}
				}
			, configFilePath
			, logger
		);
	}

	/**
	 * Create the AbstractConfig using the provided ServletContext.
	 * @param baseConfig
	 * @param logger
	 * @throws ServletException
	 */
	public static AbstractConfig createAbstractConfig(final ServletContext baseConfig, Logger logger) throws ServletException
	{
		return createAbstractConfigImpl(
				new ConfigSource() 
				{
					public AbstractConfig createConfig() 
					{
						return ServletConfigFactory.createConfig(baseConfig);
					}

					// For a context these are the context-wide init parameters, not a single
					// servlet's.
					public String getInitParameter(String name)
					{
						return baseConfig.getInitParameter(name);
					}
				}
			, logger
		);
	}

	/**
	 * A null path means it is taken from the system property, init parameters or the externalized
	 * file.
	 */
	private static AbstractConfig createAbstractConfigImpl(
			ConfigSource work
			, Logger logger) throws ServletException
	{
		return createAbstractConfigImpl(
				work
				, null
				, logger
		)
		;
	}

	/**
	 * 
	 * @param work
	 * @param configFilePath
	 * @param logger
	 * @return The AbstractConfig created.  If none, then a "null" one.
	 * @throws ServletException
	 */
	private static AbstractConfig createAbstractConfigImpl(
			ConfigSource work
			, String configFilePath
			, Logger logger) throws ServletException
	{
		AbstractConfig abstractConfig;
		try
		{
			// Path lookup order is argument, system property, init parameter, externalized file. A
			// later source is tried only while the path is still null or empty. An empty argument
			// counts as given, so the system property is skipped and init parameters are checked
			// next.
			String effectiveConfigFilePath = null;
			
			// 0. Use the configFilePath argument if given, otherwise the system property.
			if (configFilePath == null) 
			{
				try 
				{
					// A security manager may forbid reading system properties. The path then stays
					// null and the later sources are tried.
					effectiveConfigFilePath = System.getProperty(CONFIG_FILE_PATH_PARAM);
				}
				catch (SecurityException ex) 
				{
					// ignored; fall back to the other sources
				}
			}
			else
			{
				effectiveConfigFilePath = configFilePath;
			}

			if (effectiveConfigFilePath == null || effectiveConfigFilePath.isEmpty()) 
			{
				// 1. Check init parameters
				effectiveConfigFilePath = work.getInitParameter(CONFIG_FILE_PATH_PARAM);
			}
			if (effectiveConfigFilePath == null || effectiveConfigFilePath.isEmpty()) 
			{
				// 2. Check externalized config location
				effectiveConfigFilePath = getExternalizedSAWBridgeConfigFile(logger);
			}
			// Non-null even when the loader is inactive (not 12c, or no domain.home). An inactive
			// loader answers null for every key, so it adds a source that supplies nothing.
			EndpointManagerConfigLoader em = getEndpointManagerConfigLoader(logger);
			if (em != null && effectiveConfigFilePath != null && !effectiveConfigFilePath.isEmpty())
			{
				logger.info("Getting SAWBridge config from EndpointManager, external config file, and web.xml");
				PropertyFileConfig pfc = new PropertyFileConfig(effectiveConfigFilePath, null);
				AbstractConfig webXmlConfiguration = work.createConfig();
				abstractConfig = new DualConfig(new AbstractConfig[] {
						em
						, pfc, webXmlConfiguration }
				);
			}
			else
			if (effectiveConfigFilePath != null && !effectiveConfigFilePath.isEmpty()) 
			{
				logger.info("Getting SAWBridge config from external config file and web.xml");
				PropertyFileConfig pfc = new PropertyFileConfig(effectiveConfigFilePath, null);
				AbstractConfig webXmlConfiguration = work.createConfig();
				abstractConfig = new DualConfig(new AbstractConfig[]{ pfc, webXmlConfiguration });
			}
			else if (em != null) 
			{
				logger.info("Getting SAWBridge config from EndpointManager, and web.xml");
				abstractConfig = new DualConfig(new AbstractConfig[] { em, work.createConfig() });
			}
			else 
			{
				logger.info("Getting SAWBridge config from web.xml");
				abstractConfig = work.createConfig();
			}
		} 
		catch (Exception e)
		{
			// Failures from any source, including reading the properties file or building the
			// web.xml config, reach the caller as ServletException with the cause attached.
			throw new ServletException(e);
		}
		return abstractConfig;
	}

	private static String getExternalizedSAWBridgeConfigFile(Logger logger)
	{
		String configFile = null;
		String oracleDomainConfigDir =	System.getProperty("oracle.domain.config.dir");
		logger.info("oracle.domain.config.dir=" + oracleDomainConfigDir);
		if (oracleDomainConfigDir != null)
		{
			File dir = new File(oracleDomainConfigDir);
			if (dir.exists())
			{
				// Example: with oracle.domain.config.dir=/d the candidate is
				// /d/biconfig/bridgeconfig.properties, using the platform separator.
				configFile = dir + File.separator + "biconfig" + File.separator + "bridgeconfig.properties";
				logger.info("Externalized SAWBridge config file is " + configFile);
				if (new File(configFile).exists()) 
				{
					// Returned only when both the directory and the file exist. Otherwise null, so
					// the caller falls back to EndpointManager and/or web.xml.
					return configFile;
				}
			}
		}
		return null;
	}

	private static EndpointManagerConfigLoader getEndpointManagerConfigLoader(Logger logger)
	{
		try 
		{
			// NoClassDefFoundError is caught separately because it is an Error, not an Exception.
			// Any other Error still propagates. Either caught failure yields null, meaning no
			// EndpointManager source.
			return new EndpointManagerConfigLoader(logger);
		}
		catch (java.lang.NoClassDefFoundError e) 
		{
			// Endpoint manager classes are not on the classpath
			logger.warning("Failed to load EndpointManagerConfigLoader [will default back to using properties files]; " + e.toString());
			return null;
		} 
		catch (Exception e) 
		{
			logger.warning("Failed to load EndpointManagerConfigLoader [will default back to using properties files]; " + e.toString());
			return null;
		}
	}
}
