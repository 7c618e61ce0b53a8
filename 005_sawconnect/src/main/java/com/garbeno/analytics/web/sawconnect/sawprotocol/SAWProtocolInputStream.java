package com.garbeno.analytics.web.sawconnect.sawprotocol;

import com.garbeno.analytics.web.sawconnect.base.SAWProtocolInputStreamBase;

import java.io.IOException;

/**
 * Reads SAW protocol messages: the body of one message across its chunks.
 */
public abstract class SAWProtocolInputStream extends SAWProtocolInputStreamBase
{
	/**
	 * Skips what is left of the previous message, then reads the header of the next one.
	 */
	public abstract void startReadingNewMessage() throws IOException;
}
