package com.garbeno.analytics.web.sawconnect.sawprotocol;

import com.garbeno.analytics.web.sawconnect.base.SAWProtocolOutputStreamBase;

import java.io.IOException;

/**
 * Writes SAW protocol messages: a header, the body as chunks, and an end marker.
 */
public abstract class SAWProtocolOutputStream extends SAWProtocolOutputStreamBase
{
	/**
	 * Writes the header of a new message.
	 */
	public abstract void startMessage(int nMessageType, short nMessageVersion) throws IOException;

	/**
	 * Writes what is collected as the last chunk, then the end of the message, and flushes.
	 */
	public abstract void finishMessage() throws IOException;
}
