package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.web.sawconnect.base.SAWConnectionBase;
import com.garbeno.analytics.web.sawconnect.base.SAWProtocolInputStreamBase;
import com.garbeno.analytics.web.sawconnect.base.SAWProtocolOutputStreamBase;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolInputStream;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolInputStreamImpl;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolOutputStream;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolOutputStreamImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This represents connection to specific SAW machine or process.
 * SawConnection wraps JAVA socket together with ServerID and ServerProcessID.
 */
public class SAWConnection extends SAWConnectionBase
{
	// ServerID is the identifier used in load balancer.
	private int m_iServerID;
	// Process ID of the server process this connection talks to.
	private int m_nServerProcessID;
	// Protocol version used when writing messages
	private short m_nProtocolVersion;
	/**
	 * Constructor.
	 */
	protected SAWConnection(Socket sock, int iServerID, int nServerProcessID, short nProtocolVersion )
	{
		// logically SAWConnection is a socket with ServerID and ServerProcessID attached.
		m_iServerID = iServerID;
		m_sock = sock;
		m_nProtocolVersion = nProtocolVersion;
		m_nServerProcessID = nServerProcessID;
	}
	/**
	 * Gets ServerID.
	 */
	public int getServerID() { return m_iServerID; }
	/**
	 * Gets Process ID for this SAWConnection.
	 */
	public int getServerProcessID() { return m_nServerProcessID; }
	/**
	 * Callback when data is received.
	 */
	private void notifyRead(int nBytes)
	{
		// Called from NotifyInputStream for every counted read, including skips.
		m_bBusy = true;
		m_lTotalBytesSentReceived += nBytes;
	}
	/**
	 * Callback when data is sent.
	 */
	private void notifyWrite(int nBytes)
	{
		m_bBusy = true;
		m_lTotalBytesSentReceived += nBytes;
	}
	/**
	 * Gets time when last Socket io happened.
	 * If IO happened since the previous call, the given current time is recorded and returned;
	 * otherwise the previously recorded time is returned.
	 */
	protected final long getLastTimeBusyMls(long lCurrentTimeValueInMls)
	{
		// Time is stamped only when this is polled, so it is accurate to the polling interval.
		// With no IO and no checkPoint() since construction, it returns 0.
		if ( m_bBusy)
		{
			m_lLastTimeBusyMls = lCurrentTimeValueInMls;
			m_bBusy = false;
		}
		return m_lLastTimeBusyMls; 
	}
	/**
	 * Gets total bytes from last check point
	 *
	 */
	protected final long getTotalBytes() { return m_lTotalBytesSentReceived; }
	// Set whenever IO happens on this connection; cleared by getLastTimeBusyMls().
	// see how checkPoint() is used.
	private boolean m_bBusy;
	// Time of last IO as recorded by getLastTimeBusyMls().
	private long m_lLastTimeBusyMls;
	// Counter of bytes transferred after check point.
	private long m_lTotalBytesSentReceived;
	// Socket for which this SAWConnection is holding
	private Socket m_sock;
	// time stamp of last check point.
	private long m_dtCheckPoint;
	private SAWProtocolInputStream m_InputStream;
	private SAWProtocolOutputStream m_OutputStream;
	public SAWProtocolInputStream getInputStream() throws IOException
	{
		if ( m_InputStream == null )
		{
			// Created once and cached. Counting sits beneath the buffer, so it sees socket traffic
			// in buffer-sized chunks rather than per protocol read.
			m_InputStream = new SAWProtocolInputStreamImpl(new BufferedInputStream(new NotifyInputStream(m_sock.getInputStream())));
		}
		return m_InputStream;
	}
	public SAWProtocolOutputStream getOutputStream() throws IOException
	{
		if ( m_OutputStream == null )
		{
			m_OutputStream = new SAWProtocolOutputStreamImpl(
					new BufferedOutputStream(new NotifyOutputStream(m_sock.getOutputStream())),
					m_nProtocolVersion, true );
		}
		return m_OutputStream;
	}
	@Override
	public SAWProtocolOutputStreamBase openMessageOutputStream( int messageType, short nMessageVersion ) throws IOException
	{
		// The cast holds because getOutputStream() always creates a SAWProtocolOutputStreamImpl.
		// Every message reuses that one cached stream.
		SAWProtocolOutputStreamImpl os = (SAWProtocolOutputStreamImpl)getOutputStream();
		os.setFinishMessageOnClose(true);
		os.startMessage( messageType, nMessageVersion );
		return os;
	}
	@Override
	public SAWProtocolInputStreamBase openMessageInputStream() throws IOException
	{
		SAWProtocolInputStream is = getInputStream();
		is.startReadingNewMessage();
		return is;
	}
	protected Socket getSocket()
	{
		return m_sock;
	}
	/*
	 * updates check point time stamp with current time, marks connection busy and resets byte counter.
	 */
	protected void checkPoint()
	{
		m_dtCheckPoint = System.currentTimeMillis();
		// Marking busy makes the next getLastTimeBusyMls() record the caller's time as the last
		// busy time.
		m_bBusy = true;
		m_lTotalBytesSentReceived = 0;
	}
	protected long getCheckPointTS()
	{
		return m_dtCheckPoint;
	}
	/**
	 * Closing the socket also closes its streams. Errors are ignored, so close never throws.
	 */
	protected void close()
	{
		try
		{
			m_sock.close();
		}
		catch ( Exception excep )
		{
		}
	}
	/**
	 * Just a wrapper on top of Inputstream
	 *
	 */
	private class NotifyInputStream extends InputStream
	{
		/**
		 * Marks and resets are forwarded, so bytes re-read after reset() are counted again.
		 */
		InputStream m_base;
		NotifyInputStream(InputStream base)
		{
			m_base = base;
		}
		public int read() throws IOException
		{
			int nBytes = m_base.read();
			// The single-byte read returns -1 at end of stream. 0 is a valid byte, so it is
			// counted.
			if ( nBytes >= 0 )
				notifyRead(1);
			return nBytes;
		}
		public int read(byte[] b) throws IOException
		{
			int nBytes = m_base.read(b);
			// -1 (end of stream) and 0 (nothing read) add nothing.
			if ( nBytes > 0 )
				notifyRead(nBytes);
			return nBytes;
		}
		public int read(byte[] b, int off, int len) throws IOException
		{
			int nBytes = m_base.read(b, off, len);
			if ( nBytes > 0 )
				notifyRead(nBytes);
			return nBytes;
		}
		public long skip(long n) throws IOException
		{
			long nBytes = m_base.skip(n);
			// Skipped bytes count as read traffic.
			if ( nBytes > 0 )
				notifyRead((int)nBytes);
			return nBytes;
		}
		public int available() throws IOException
		{
			return m_base.available();
		}
		public void close() throws IOException
		{
			m_base.close();
		}
		public void mark(int readlimit)
		{
			m_base.mark(readlimit);
		}
		public void reset() throws IOException
		{
			m_base.reset();
		}
		public boolean markSupported()
		{
			return m_base.markSupported();
		}
	}
	/**
	 * Output stream notifying the connection about writes
	 *
	 */
	private class NotifyOutputStream extends OutputStream
	{
		OutputStream m_out;
		NotifyOutputStream(OutputStream out)
		{
			m_out = out;
		}
		public void write(byte[] b) throws IOException
		{
			m_out.write(b);
			// Counted only after the write returns. A write that throws adds nothing.
			notifyWrite(b.length);
		}
		public void write(byte[] b, int off, int len) throws IOException
		{
			m_out.write(b, off, len);
			notifyWrite(len);
		}
		public void write(int b) throws IOException
		{
			m_out.write(b);
			notifyWrite(1);
		}
		public void flush() throws IOException
		{
			// Flushing moves no new bytes, so it is not counted.
			m_out.flush();
		}
		public void close() throws IOException
		{
			m_out.close();
		}
	}
}
