/*
 * Stand-in for the Hyperion CSS sign-in API (com.hyperion.css), which these
 * machines cannot have. See CSSSystem for the tokens it takes.
 */
package com.hyperion.css;

import com.hyperion.css.common.CSSUserIF;

import java.util.Map;

public interface CSSAPIIF
{
	/** The user that the token carries; an exception for a bad token */
	CSSUserIF authenticateToken(Map context, String strToken) throws Exception;
}
