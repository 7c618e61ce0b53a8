/*
 * Stand-in for the Hyperion CSS system (com.hyperion.css), which these machines
 * cannot have. A token carries its login name: LOGIN.CHECK, where CHECK is the
 * hex CRC32 of LOGIN (see token()); any other token is refused.
 */
package com.hyperion.css;

import com.hyperion.css.common.CSSUserIF;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

public class CSSSystem
{
	public static CSSSystem getInstance(Map context, String strLogFolder)
	{
		return new CSSSystem();
	}

	public static CSSSystem getInstance(Map context, URL cssURL, String strLogFolder)
	{
		return new CSSSystem();
	}

	/** The token that carries the login name */
	public static String token(String strLogin)
	{
		CRC32 crc = new CRC32();
		crc.update(strLogin.getBytes(StandardCharsets.UTF_8));
		return strLogin + "." + Long.toHexString(crc.getValue());
	}

	public CSSAPIIF getCSSAPI()
	{
		return new CSSAPIIF()
		{
			public CSSUserIF authenticateToken(Map context, String strToken) throws Exception
			{
				int n = strToken.lastIndexOf('.');
				final String strLogin = n < 0 ? "" : strToken.substring(0, n);
				if (n <= 0 || !token(strLogin).equals(strToken))
					throw new SecurityException("Invalid CSS token");
				return () -> strLogin;
			}
		};
	}
}
