package oracle.bi.web.common;

/**
 * BridgeConfig wraps a {@link com.garbeno.analytics.utils.AbstractConfig} object so it can be
 * used as an oracle.bi.web.common.AbstractConfig, rethrowing its exceptions as
 * {@link AbstractConfigException}.
 */
public class BridgeConfig implements oracle.bi.web.common.AbstractConfig
{
	public BridgeConfig(com.garbeno.analytics.utils.AbstractConfig a)
	{
		// The wrapped config is stored as given; every call below goes to it.
		this.m_base = a;
	}
	
	public String getConfigParam(String name) throws AbstractConfigException
	{
		try
		{
			return m_base.getConfigParam(name);
		}
		catch (com.garbeno.analytics.utils.AbstractConfigException e)
		{
			// Rethrows the base exception wrapped, so callers only see this package's exception
			// type.
			throw new AbstractConfigException(e);
		}
	}

	public String getMyJavaServerInfo() throws AbstractConfigException
	{
		try
		{
			return m_base.getMyJavaServerInfo();
		}
		catch (com.garbeno.analytics.utils.AbstractConfigException e)
		{
			throw new AbstractConfigException(e);
		}
	}
	
	private com.garbeno.analytics.utils.AbstractConfig m_base;	
}
