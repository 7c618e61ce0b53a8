package com.garbeno.analytics.web.sawconnect.sawprotocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the values of the SAW protocol: big-endian numbers, strings,
 * chunks, and the messages of the opening of a connection and of heartbeats.
 */
public class SAWProtocol
{
	public static final int HEARTBEAT_MSG_ID = 65537;

	private SAWProtocol()
	{
	}

	public static void writeShort(short n, OutputStream os) throws IOException
	{
		os.write((n >>> 8) & 0xFF);
		os.write(n & 0xFF);
	}

	public static void writeInt(int n, OutputStream os) throws IOException
	{
		os.write(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
	}

	private static int readByte(InputStream is) throws IOException
	{
		int b = is.read();
		if (b < 0)
			throw new EOFException("Unexpected end of the SAW protocol stream");
		return b;
	}

	public static short readShort(InputStream is) throws IOException
	{
		return (short) ((readByte(is) << 8) | readByte(is));
	}

	public static int readInt(InputStream is) throws IOException
	{
		return (readByte(is) << 24) | (readByte(is) << 16) | (readByte(is) << 8) | readByte(is);
	}

	private static void writeShortString(byte[] bytes, OutputStream os) throws IOException
	{
		if (bytes.length > 0xFFFF)
			throw new IOException("String too long for the SAW protocol: " + bytes.length + " bytes");
		writeShort((short) bytes.length, os);
		os.write(bytes);
	}

	public static void writeStringUTF8(String str, OutputStream os) throws IOException
	{
		writeShortString(str.getBytes(StandardCharsets.UTF_8), os);
	}

	public static void writeLongStringUTF8(String str, OutputStream os) throws IOException
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length, os);
		os.write(bytes);
	}

	public static void writeStringASCII(String str, OutputStream os) throws IOException
	{
		byte[] bytes = new byte[str.length()];
		for (int i = 0; i < bytes.length; i++)
		{
			char c = str.charAt(i);
			bytes[i] = (byte) (c > 0xFF ? '?' : c);
		}
		writeShortString(bytes, os);
	}

	public static String readStringASCII(InputStream is) throws IOException
	{
		int nLen = readShort(is) & 0xFFFF;
		char[] chars = new char[nLen];
		for (int i = 0; i < nLen; i++)
			chars[i] = (char) readByte(is);
		return new String(chars);
	}

	/**
	 * Writes one chunk: its length, then the bytes.
	 */
	public static void writeChunk(byte[] buf, int nLen, OutputStream os) throws IOException
	{
		writeInt(nLen, os);
		os.write(buf, 0, nLen);
	}

	public static void sendHandshake(short nMinVersion, short nMaxVersion, OutputStream os) throws IOException
	{
		writeShort(nMinVersion, os);
		writeShort(nMaxVersion, os);
		os.flush();
	}

	/**
	 * Returns the protocol version that the server chose; 0 when it supports none.
	 */
	public static short readHandshakeResponse(InputStream is) throws IOException
	{
		return readShort(is);
	}

	public static void sendTraceIDMessage(OutputStream os, int nProcessID, int nProcessSubID) throws IOException
	{
		writeInt(nProcessID, os);
		writeInt(nProcessSubID, os);
		os.flush();
	}

	/**
	 * Returns the server's process id, which changes when the server restarts.
	 */
	public static int readTraceIDResponse(InputStream is) throws IOException
	{
		return readInt(is);
	}

	/**
	 * Sends a heartbeat on the base streams of a connection. With an input stream
	 * the server is asked to reply, and the reply is read from it.
	 */
	public static void sendHeartBeat(OutputStream os, InputStream is) throws IOException
	{
		writeInt(HEARTBEAT_MSG_ID, os);
		writeShort((short) 1, os);
		writeInt(1, os);
		os.write(is != null ? 1 : 0);
		writeInt(0, os);
		os.flush();

		if (is != null)
		{
			int nType = readInt(is);
			readShort(is);
			int nChunkLen = readInt(is);
			if (nType != HEARTBEAT_MSG_ID || nChunkLen != 0)
				throw new SAWProtocolException("Wrong heartbeat reply");
		}
	}
}
