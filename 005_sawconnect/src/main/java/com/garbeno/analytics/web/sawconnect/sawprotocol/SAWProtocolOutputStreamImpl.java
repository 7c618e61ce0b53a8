/*
 * Frames message bodies for the SAW protocol. startMessage writes the type and version. Body bytes
 * collect in an 8 KB buffer that is sent as a length-prefixed chunk whenever it fills or on flush.
 * finishMessage sends the last chunk and then a zero length. Each message needs startMessage, then
 * its writes, then finishMessage.
 */
package com.garbeno.analytics.web.sawconnect.sawprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects the bytes of a message body into chunks and writes them to the
 * stream underneath.
 */
public class SAWProtocolOutputStreamImpl extends SAWProtocolOutputStream
{
	private OutputStream m_base;
	private short m_nProtocolVersion;
	private boolean m_bFlushOnFinishMessage;
	private boolean m_bFinishMessageOnClose;
	private boolean m_bInMessage;
	private byte[] m_chunk = new byte[8192];
	private int m_nChunkLen;

	public SAWProtocolOutputStreamImpl(OutputStream base, short nProtocolVersion, boolean bFlushOnFinishMessage)
	{
		m_base = base;
		m_nProtocolVersion = nProtocolVersion;
		m_bFlushOnFinishMessage = bFlushOnFinishMessage;
	}

	/**
	 * With true, close() finishes the current message; the stream underneath stays open.
	 */
	public void setFinishMessageOnClose(boolean bFinishMessageOnClose)
	{
		m_bFinishMessageOnClose = bFinishMessageOnClose;
	}

	@Override
	public OutputStream getBaseStream()
	{
		return m_base;
	}

	@Override
	public void startMessage(int nMessageType, short nMessageVersion) throws IOException
	{
		// protocol versions 1 and 2 frame messages the same way
		SAWProtocol.writeInt(nMessageType, m_base);
		SAWProtocol.writeShort(nMessageVersion, m_base);
		m_nChunkLen = 0;
		m_bInMessage = true;
	}

	@Override
	public void write(int b) throws IOException
	{
		// The buffer is emptied only when a further byte arrives, so a buffer that is exactly full
		// waits for finishMessage or flush.
		if (m_nChunkLen == m_chunk.length)
			finishChunk(true);
		m_chunk[m_nChunkLen++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			if (m_nChunkLen == m_chunk.length)
				finishChunk(true);
			// Copies as much as fits: a 10000-byte write into an empty buffer sends one 8192-byte
			// chunk and leaves 1808 bytes buffered.
			int n = Math.min(len, m_chunk.length - m_nChunkLen);
			System.arraycopy(b, off, m_chunk, m_nChunkLen, n);
			m_nChunkLen += n;
			off += n;
			len -= n;
		}
	}

	@Override
	public void finishChunk(boolean bMore) throws IOException
	{
		// Empty chunks are skipped, since the zero length that finishMessage writes marks the end
		// of the message.
		if (m_nChunkLen > 0)
		{
			SAWProtocol.writeChunk(m_chunk, m_nChunkLen, m_base);
			m_nChunkLen = 0;
		}
	}

	@Override
	public void finishMessage() throws IOException
	{
		finishChunk(false);
		SAWProtocol.writeInt(0, m_base);
		m_bInMessage = false;
		if (m_bFlushOnFinishMessage)
			m_base.flush();
	}

	@Override
	public void flush() throws IOException
	{
		finishChunk(true);
		m_base.flush();
	}

	@Override
	public void close() throws IOException
	{
		// Without the flag, close does nothing, and the base stream stays open either way.
		if (m_bFinishMessageOnClose && m_bInMessage)
			finishMessage();
	}
}
