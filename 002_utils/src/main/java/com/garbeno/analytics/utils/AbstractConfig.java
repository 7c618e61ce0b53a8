package com.garbeno.analytics.utils;

public interface AbstractConfig
{
	String getConfigParam( String strPatamName )                             throws AbstractConfigException;
	String getMyJavaServerInfo()                                             throws AbstractConfigException;
}
