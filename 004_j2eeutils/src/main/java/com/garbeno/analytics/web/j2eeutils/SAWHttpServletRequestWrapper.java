package com.garbeno.analytics.web.j2eeutils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 *	HttpServletRequestWrapper that allows to expose raw content of request
 *	along with the character encoding specified by the request.
 */
public class SAWHttpServletRequestWrapper extends HttpServletRequestWrapper
{
	//  ---------------------------	public methods
	/**
	 *	Returns raw bytes of request
	 */
	public byte[]	getBytes() throws IOException
	{
		// The body is read once and cached. Later calls return the same array even if the stream
		// was read since.
		if(m_arrContent == null)
		{
			// reading the bytes leaves the choice of stream or reader to the caller
			boolean bGetInputStreamCalled = m_bGetInputStreamCalled;
			// Rewind first so the copy starts at the beginning whatever the caller already read.
			// The flag is saved because getRequestBytes goes through getInputStream, which would
			// otherwise block a later getReader.
			resetInputStream();
			try
			{
				m_arrContent = SAWHttpUtils.getRequestBytes(this, m_nBufferLimit);
			}
			finally
			{
				// Rewind again so the caller can still read the body from the start.
				resetInputStream();
				m_bGetInputStreamCalled = bGetInputStreamCalled;
			}
		}
		return m_arrContent;
	}
	/**
	 *	Rewinds the input stream to the marked start and marks it again
	 */
	public void	resetInputStream() throws IOException
	{
		// reset works only if at most m_nBufferLimit bytes were read since the last mark. Beyond
		// that, BufferedInputStream may throw IOException.
		m_in.reset();
		m_in.mark(m_nBufferLimit);
	}

	//  ---------------------------	implementation of httpservletrequest interface
	public ServletInputStream getInputStream()
	{
		if(m_in == null)
			throw new IllegalStateException();
		m_bGetInputStreamCalled = true;
		return m_in;
	}

	public BufferedReader getReader() throws IOException
	{
		// The caller may use either the stream or the reader, not both.
		if(m_bGetInputStreamCalled)
			throw new IllegalStateException();
		if(m_Reader == null)
		{
			InputStreamReader reader	= null;
			// With no request encoding, the platform default charset is used.
			if(m_strEncoding == null || m_strEncoding.length() == 0)
				reader	= new InputStreamReader(m_in);
			else
				reader	= new InputStreamReader(m_in, m_strEncoding);
			m_Reader	= new BufferedReader(reader);
			// Dropping the stream makes later getInputStream calls throw IllegalStateException.
			// This keeps the exclusivity in the other direction.
			m_in		= null;
		}
		return m_Reader;
	}

	//  ---------------------------	others
	public SAWHttpServletRequestWrapper(HttpServletRequest request, InputStream in, int nBufferLimit)
	{
		super(request);
		m_nBufferLimit	= nBufferLimit;
		m_in			= new ServletInputStreamImpl(new BufferedInputStream(in));
		m_in.mark(nBufferLimit);
		// The encoding is captured once here. Later changes on the wrapped request don't affect
		// getReader.
		m_strEncoding	= request.getCharacterEncoding();
	}

	//  ---------------------------	helper class
	private static class ServletInputStreamImpl extends ServletInputStream
	{
		public int available() throws IOException						{return m_in.available();}
		public void close() throws IOException							{super.close(); m_in.close();}
		/**
		 * mark and reset must be forwarded. ServletInputStream inherits InputStream's versions,
		 * where mark does nothing and reset throws.
		 */
		public void mark(int readlimit)									{m_in.mark(readlimit);}
		public int read() throws IOException							{return m_in.read();}
		public int read(byte b[]) throws IOException					{return m_in.read(b);}
		public int read(byte b[], int off, int len) throws IOException	{return m_in.read(b, off, len);}
		public void reset() throws IOException							{m_in.reset();}
		public long skip(long l) throws IOException						{return m_in.skip(l);}

		public ServletInputStreamImpl(InputStream in)
		{
			m_in = in;
		}

		private InputStream m_in	= null;
	}

	boolean			m_bGetInputStreamCalled	= false;
	String			m_strEncoding;
	ServletInputStream	m_in;					// input stream from request
	byte[] 			m_arrContent;			// raw bytes of request
	BufferedReader	m_Reader;				// reader over request
	int				m_nBufferLimit;
}
