/*
 * Holds the HTTP forwarding options: the chunking mode, which defaults to auto, and a
 * request-parameter-map flag, which defaults to off.
 */
package com.garbeno.analytics.web.sawconnect;

public class HttpForwardConfig implements Cloneable
{
	public static int CHUNKING_MODE_NO = 0;
	public static int CHUNKING_MODE_NEED_HEADER = 1;
	public static int CHUNKING_MODE_AUTO = 2;
	
	public int m_httpChunkingCaps;
	public boolean m_bUseRequestParamsMap;
	
	public HttpForwardConfig()
	{
		m_httpChunkingCaps = CHUNKING_MODE_AUTO;
		m_bUseRequestParamsMap = false;
	}
}
