package oracle.bi.web.common;

/**
 * AbstractConfig provides a uniform location for all configuration parameters needed by the various
 * classes.
 * 
 * <p/>AbstractConfig extends {@link com.garbeno.analytics.utils.AbstractConfig} and
 * introduces a new config parameter: #getMyJavaServerInfo, which points to the
 * java server of the current layer.
 */
public interface AbstractConfig extends com.garbeno.analytics.utils.AbstractConfig
{

    /**
     * Retrieves the string value of a configuration setting.
     * @param name The name of the configuration setting whose value should be returned.
     * @return The string value of the requested configuration setting.
     */
	String getConfigParam(String name)
			throws AbstractConfigException;

    /**
     * Convenience method - returns the definition of the java server for the current layer.
     * @return the java server info for the current layer.
     */
	String getMyJavaServerInfo()
			throws AbstractConfigException;

}
