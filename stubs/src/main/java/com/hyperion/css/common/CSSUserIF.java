/*
 * Stand-in for the Hyperion CSS user (com.hyperion.css), which these machines
 * cannot have: the user that CSSAPIIF.authenticateToken gives.
 */
package com.hyperion.css.common;

public interface CSSUserIF
{
	String getLoginName();
}
