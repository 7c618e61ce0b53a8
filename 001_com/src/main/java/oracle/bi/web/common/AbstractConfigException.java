/*
 * Exception type for configuration lookups here; each constructor only forwards to the base
 * configuration exception.
 */
package oracle.bi.web.common;

public class AbstractConfigException extends
		com.garbeno.analytics.utils.AbstractConfigException
{

	public AbstractConfigException()
	{
	}

	public AbstractConfigException(String val)
	{
		super(val);
	}

	/**
	 * BridgeConfig uses this to rethrow base configuration failures as this type.
	 */
	public AbstractConfigException(Exception exc)
	{
		super(exc);
	}

}
