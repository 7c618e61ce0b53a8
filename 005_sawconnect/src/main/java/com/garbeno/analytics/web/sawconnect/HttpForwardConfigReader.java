/*
 * Builds an HttpForwardConfig from an AbstractConfig, starting from the constructor defaults and
 * overriding them with the two named settings when they are present.
 */
package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.AbstractConfigReader;

public class HttpForwardConfigReader extends AbstractConfigReader
{
	final String m_strCanHandleHTTPChunkingCaps = "oracle.bi.presentation.sawconnect.ConnectionPool.HTTPChunkingCaps";
	final String m_strUseRequestParamsMap = "oracle.bi.presentation.sawconnect.ConnectionPool.UseRequestParamsMap";
	public HttpForwardConfig readHttpForwardConfig(AbstractConfig config) throws AbstractConfigException
	{
		HttpForwardConfig fc = new HttpForwardConfig();
		
		String strCanHandleHTTPChunkingCaps = getStringParam(config, m_strCanHandleHTTPChunkingCaps, null, false );
		// A missing or empty setting keeps auto. The values "auto", "stream" and "no" match
		// ignoring case, and "stream" maps to NEED_HEADER. Any other value is ignored.
		if ( strCanHandleHTTPChunkingCaps != null && strCanHandleHTTPChunkingCaps.length() != 0 )
		{
			if ( strCanHandleHTTPChunkingCaps.equalsIgnoreCase("auto") )
				fc.m_httpChunkingCaps = HttpForwardConfig.CHUNKING_MODE_AUTO;
			else if ( strCanHandleHTTPChunkingCaps.equalsIgnoreCase("stream") )
				fc.m_httpChunkingCaps = HttpForwardConfig.CHUNKING_MODE_NEED_HEADER;
			else if ( strCanHandleHTTPChunkingCaps.equalsIgnoreCase("no") )
				fc.m_httpChunkingCaps = HttpForwardConfig.CHUNKING_MODE_NO;
		}
		// The current default, false, is passed in, so it stays false when the setting is absent.
		fc.m_bUseRequestParamsMap = getBooleanParam(config, m_strUseRequestParamsMap, fc.m_bUseRequestParamsMap, false );
		return fc;
	}

}
