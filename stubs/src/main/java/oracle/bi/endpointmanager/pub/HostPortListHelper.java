/*
 * Stand-in for the WebLogic 12c endpoint manager (oracle.bi.endpointmanager),
 * which these machines cannot have. It reads the host:port list of a component
 * type from the file endpoints.properties in the domain home: one line a type,
 * such as OBIPS=host1:9710,host2:9710.
 */
package oracle.bi.endpointmanager.pub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HostPortListHelper
{
	/** The host:port list of the component type, or null when the domain has none */
	public static String getHostPorts(File domainHome, String strComponentType)
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(domainHome, "endpoints.properties")))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			return null;
		}
		return props.getProperty(strComponentType);
	}
}
