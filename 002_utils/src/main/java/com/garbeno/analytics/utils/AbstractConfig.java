/*
 * Source of named configuration string values and of server information; both reads may throw a
 * checked exception.
 */
package com.garbeno.analytics.utils;

public interface AbstractConfig
{
	String getConfigParam( String strParamName )                             throws AbstractConfigException;
	String getMyJavaServerInfo()                                             throws AbstractConfigException;
}
