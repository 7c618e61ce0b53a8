/*
 * Sends a DMS metrics request and reads its reply over the SAW protocol. sendDmsRequest writes one
 * message made of a short and the request string as long UTF-8. readDmsResponse moves the stream
 * to the start of the next message and returns the stream itself, so the caller reads the reply
 * body from it directly.
 */
package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocol;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolInputStream;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolOutputStream;

import java.io.IOException;
import java.io.InputStream;

public class SAWStatusServiceBinding
{
	static final int	STATUS_MSG_ID = 1638401;
	static final int	DMSMETRICS_MSG_ID = 1638402;

	protected SAWStatusServiceBinding()
	{
	}
	
	public static void sendDmsRequest(String strDms, SAWProtocolOutputStream spos) throws IOException
	{
		spos.startMessage(DMSMETRICS_MSG_ID, (short) 1);
		SAWProtocol.writeShort((short) 2, spos);
		SAWProtocol.writeLongStringUTF8(strDms, spos);
		spos.finishMessage();
		
	}
	
	public static InputStream readDmsResponse(SAWProtocolInputStream spis) throws IOException
	{
		spis.startReadingNewMessage();
		return spis;
	}
}
