/*
 * Stand-in for the Fusion ApplCore preferences API (oracle.apps.fnd.applcore),
 * which these machines cannot have. The preferences are read from the properties
 * file that the system property applcore.preferences.file names (session property
 * name=value), the same for every user; their cache key is a hash of that file's content.
 */
package oracle.apps.fnd.applcore.common.prefs;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.Cookie;

public class PreferencesExtractor
{
	public static final String FILE_PROPERTY = "applcore.preferences.file";

	private static String readFile() throws IOException
	{
		return new String(Files.readAllBytes(Paths.get(System.getProperty(FILE_PROPERTY))), "UTF-8");
	}

	private static String cacheKey(String strContent)
	{
		return Integer.toHexString(strContent.hashCode());
	}

	/** True when the state cookie's cache key does not name the preferences as they are now */
	public static boolean checkPrefsUpdateRequired(Cookie[] cookies, String strCacheKey) throws IOException
	{
		return strCacheKey == null || !strCacheKey.equals(cacheKey(readFile()));
	}

	public static UserPreferences getPreferences(Cookie[] cookies, String strUser) throws IOException
	{
		final String strContent = readFile();
		final Properties props = new Properties();
		props.load(new StringReader(strContent));
		return new UserPreferences()
		{
			public String getCacheKey()
			{
				return cacheKey(strContent);
			}

			public Map<String, String> getSessionProperties()
			{
				Map<String, String> ret = new TreeMap<String, String>();
				for (String strName : props.stringPropertyNames())
					ret.put(strName, props.getProperty(strName));
				return ret;
			}
		};
	}
}
