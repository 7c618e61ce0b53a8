package com.garbeno.analytics.web.sawconnect;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream (Protocol) Handler for TCP Connections.
 * 
 * Only allows construction of <code>URL</code> objects;
 * opening a connection is not supported.
 */
public class SAWTCPStreamHandler extends URLStreamHandler
{
	@Override
	protected URLConnection openConnection(URL u)
	{
		// Calling openConnection on a URL built with this handler always throws.
		throw new RuntimeException("not implemented");
	}
}
