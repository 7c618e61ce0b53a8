package com.garbeno.analytics.web.sawconnect.sawprotocol;

import java.io.IOException;

/**
 * The SAW server answered something that the protocol does not allow.
 */
public class SAWProtocolException extends IOException
{
	/**
	 * Being an IOException, it reaches every IOException handler.
	 */
	public SAWProtocolException()
	{
		super("SAW protocol error");
	}

	public SAWProtocolException(String strDetails)
	{
		super(strDetails);
	}
}
