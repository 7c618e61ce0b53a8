package com.garbeno.analytics.web.j2eeutils;

import com.garbeno.analytics.utils.IOUtils;
import com.garbeno.analytics.utils.InputStreamWithLimit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Contains helper methods for J2EE HTTP processing
 */
public class SAWHttpUtils
{
	/**
	 * Returns content of request in the raw format
	 * @param request		request
	 * @param bufferLimit	max size of body in bytes
	 * @throws IOException
	 */
	public static byte[] getRequestBytes(HttpServletRequest request, long bufferLimit) throws IOException
	{
		ServletInputStream inputStream	= request.getInputStream();
		int contentLength		= request.getContentLength();
		InputStreamWithLimit limitedStream = new InputStreamWithLimit(inputStream, bufferLimit);
		ByteArrayOutputStream bos	= null;
		// Content length is -1 when unknown. The buffer then grows as data arrives.
		if(contentLength >= 0)
		{
			int initialSize = contentLength;
			// Cap the initial capacity so a large declared length can't preallocate past the
			// limit. Content-Length 10,000,000 with limit 65,536 starts at 65,536. A negative
			// limit means no cap.
			if(bufferLimit >= 0 && initialSize > bufferLimit)
			{
				initialSize = (int) bufferLimit;
			}
			bos	= new ByteArrayOutputStream(initialSize);
			IOUtils.copyStreams(limitedStream, bos, contentLength);
		}
		else
		{
			bos	= new ByteArrayOutputStream();
			IOUtils.copyStreams(limitedStream, bos);
		}
		return bos.toByteArray();
	}
}
