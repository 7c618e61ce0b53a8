package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.utils.IWriteToStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;

import javax.xml.soap.MimeHeaders;

/**
 * This is access to SAW.
 *
 */
public interface IHttpInteraction
{
	/**
	 * WARNING - you can call only one sendHttpRequest per thread - because we reuse highly buffers in between each call to minimize GC.
	 * 		IT IS VERY SIMPLE: READ BUFFER AND SWAP NEEDS TO BE USED IN ALTERNATE MODE
	 * IDEA: 
	 * 	1: send message 1 : using BufferA(BufferA contains original payload)
	 *  2: read response 1: reading response into BufferB(BufferB is currently free)
	 *  3: send message 2	if you read data from response 
	 *  					then send it from reading buffer(need to be swapped)
	 *  					if you read data from file send it from file
	 *  						- in 2 cases even if buffers are swapped we can asume stable(or not changing) buffers
	 *  				Step 3 can be repeated indefiitely
	 *  
	 * @param request
	 * @param strServerIdentifier
	 * @return
	 * @throws IOException
	 */
	public Response sendHttpRequest(Request request, String strServerIdentifier  ) throws IOException;
	/**
	 * Request always have actual URI with server name. But Client can forward this to desired server instead.
	 * <li>pathnfo is actual URI.(path part) instead of server name
	 *
	 *
	 */
	public class Request
	{
		/**
		 * m_principal, sPathInfo and forceConnectionToServerID start null and sMethod starts as
		 * POST. Callers set them on the fields after construction.
		 */
		public Request(MimeHeaders headers, IWriteToStream payload, String sQueryString, ReturnStreamOptions returnStreamOptions )
		{
			this.headers = headers;
			this.payload = payload;
			this.sQueryString = sQueryString;
			this.returnStreamOptions = returnStreamOptions;
		}
		public MimeHeaders headers;
		public IWriteToStream payload; // can be null
		public String sQueryString;
		public Principal m_principal;
		public String sMethod="POST";
		public ReturnStreamOptions returnStreamOptions;
		public String sPathInfo; // this has to be use instead of servername to determine forwards
		public String forceConnectionToServerID; // non null value forces the connection to this serverID
	}
	public class OptionalParameters
	{
		public String sQueryString;
		public Principal m_principal;
	}
	/**
	 * Options specific to http forwarders
	 */
	public enum ReturnStreamOptions
	{
		kDontNeedIt,
		/**
		 * The caller asks for the response stream and takes on closing it.
		 */
		kNeedIt_And_Will_CLOSE_IT
	}
	public class Response
	{
		/**
		 * Reports status 200. Use the other constructor for any other code.
		 */
		public Response(MimeHeaders headers, InputStream is)
		{
			this.is = is;
			this.headers = headers;
			this.statusCode = 200;
		}
		public Response( int responseCode, MimeHeaders headers, InputStream is)
		{
			this.is = is;
			this.headers = headers;
			this.statusCode = responseCode;
		}
		public InputStream is;
		public MimeHeaders headers;
		public int statusCode;
	}
}
