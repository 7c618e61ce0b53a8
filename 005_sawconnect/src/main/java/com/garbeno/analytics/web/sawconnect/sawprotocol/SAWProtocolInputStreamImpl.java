package com.garbeno.analytics.web.sawconnect.sawprotocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of one message at a time across its chunks; never reads past
 * the end of a message from the stream underneath.
 */
public class SAWProtocolInputStreamImpl extends SAWProtocolInputStream
{
	private InputStream m_base;
	// bytes left in the current chunk
	private int m_nChunkLeft;
	private boolean m_bFirstChunk;
	/**
	 * Starts at true, so reads before startReadingNewMessage give -1 and skipAll reads nothing.
	 */
	private boolean m_bEndOfMessage = true;
	private boolean m_bReadOverChunkBoundaries;
	private final byte[] m_oneByte = new byte[1];

	public SAWProtocolInputStreamImpl(InputStream base)
	{
		m_base = base;
	}

	@Override
	public InputStream getBaseStream()
	{
		return m_base;
	}

	@Override
	public void startReadingNewMessage() throws IOException
	{
		// The rest of the previous message must be consumed first, or the header would be read
		// from the middle of its chunks.
		skipAll();
		SAWProtocol.readInt(m_base);	// message type
		SAWProtocol.readShort(m_base);	// message version
		m_nChunkLeft = 0;
		m_bFirstChunk = true;
		m_bEndOfMessage = false;
	}

	/**
	 * Makes the current chunk one with data left, reading chunk headers as needed;
	 * false at the end of the message.
	 */
	private boolean nextData() throws IOException
	{
		if (m_bEndOfMessage)
			return false;
		if (m_nChunkLeft > 0)
			return true;
		int nLen = SAWProtocol.readInt(m_base);
		if (nLen < 0)
			throw new SAWProtocolException("Negative chunk length " + nLen);
		// A zero-length chunk marks the end of the message.
		if (nLen == 0)
		{
			m_bEndOfMessage = true;
			return false;
		}
		// Set when a second non-empty chunk starts; only clearReadOverChunkBoundariesFlag resets
		// it.
		if (!m_bFirstChunk)
			m_bReadOverChunkBoundaries = true;
		m_bFirstChunk = false;
		m_nChunkLeft = nLen;
		return true;
	}

	@Override
	public boolean hasMoreData()
	{
		try
		{
			return nextData();
		}
		catch (IOException e)
		{
			// A read failure is reported as no more data.
			return false;
		}
	}

	@Override
	public int read() throws IOException
	{
		return read(m_oneByte, 0, 1) < 0 ? -1 : m_oneByte[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		if (!nextData())
			return -1;
		// Asks for no more than the chunk holds, so the next chunk header stays unread.
		int n = m_base.read(b, off, Math.min(len, m_nChunkLeft));
		if (n < 0)
			throw new SAWProtocolException("Connection closed in the middle of a message");
		m_nChunkLeft -= n;
		return n;
	}

	@Override
	public int available() throws IOException
	{
		return m_bEndOfMessage ? 0 : Math.min(m_nChunkLeft, m_base.available());
	}

	@Override
	public void readAll(byte[] b, int nOffset, int nMaxLength) throws IOException
	{
		// Stops early at the end of the message and leaves the rest of b untouched, without an
		// error.
		while (nMaxLength > 0)
		{
			int n = read(b, nOffset, nMaxLength);
			if (n < 0)
				break;
			nOffset += n;
			nMaxLength -= n;
		}
	}

	@Override
	public void skipAll() throws IOException
	{
		byte[] buf = new byte[4096];
		while (nextData())
			read(buf, 0, buf.length);
	}

	@Override
	public boolean isReadOverChunkBoundaries()
	{
		return m_bReadOverChunkBoundaries;
	}

	@Override
	public void clearReadOverChunkBoundariesFlag()
	{
		m_bReadOverChunkBoundaries = false;
	}
}
