/*
 * Encodes an HTTP request as a SAW protocol message and decodes the header block of the reply.
 * sendRequest writes the method, query string and content length, then name/value server variables
 * ended by an empty UTF-8 string, then headers ended by an empty ASCII string, and closes an
 * intermediate chunk. A body held in memory is written right after and the message is finished.
 * The two forwarding methods write body bytes straight to the base stream instead of through the
 * chunk writer. beginReadingResponse reads the error flag, status code and headers, and keeps
 * internal headers out of the result.
 */
package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocol;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolInputStream;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class SAWHttpBinding
{
	protected SAWHttpBinding() {}
	
	static final String AUTH_TYPE = "AUTH_TYPE";
	static final String CONTENT_TYPE = "CONTENT_TYPE";
	static final String PATH_INFO = "PATH_INFO";
	static final String PATH_TRANSLATED = "PATH_TRANSLATED";
	static final String QUERY_STRING = "QUERY_STRING";
	static final String REMOTE_USER = "REMOTE_USER";
	static final String REMOTE_HOST = "REMOTE_HOST";
	static final String REMOTE_ADDR = "REMOTE_ADDR";
	static final String REQUEST_METHOD = "REQUEST_METHOD";
	static final String SERVER_PORT = "SERVER_PORT";
	static final String SERVER_NAME = "SERVER_NAME";
	static final String IS_SECURE = "IS_SECURE";
	static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";
	static final String SCRIPT_NAME = "SCRIPT_NAME";
	static final String URL = "URL";
	static final String HTTP_COOKIE = "HTTP_COOKIE";
    static final String HTTP_CHUNKED_AWARE = "HTTP_CHUNKED_AWARE";
	static final String CONTENT_LENGTH_HEADER = "Content-Length";
    public static String SESSION_COOKIE_SUFFIX = "SESSION_COOKIE_SUFFIX";
    public static String NOTAUTHREMOTE_USER = "NOTAUTHREMOTE_USER";
    public static String NOTAUTHREMOTE_USER_PWD = "NOTAUTHREMOTE_USER_PWD";
    static final String TENANT_GUID = "TENANT_GUID";
    static final String TENANT_NAME = "TENANT_NAME";
    static final String SERVICE_NAME = "SERVICE_NAME";
    static final String SERVICE_INSTANCE_KEY = "SERVICE_INSTANCE_KEY"; 
    static final String SUBJECT_TOKEN = "SUBJECT_TOKEN";
    
    static final String VA_SESSION = "VISUALANALYZER_SESSION";
      
	/**
	 * beginReadingResponse consumes any response header with this prefix, so such headers never
	 * reach the caller's header list.
	 */
	public static final String internalHeadersPrefix = "OBIPSInternal_";
	public static final String sOBIPSSessionDestroyed = internalHeadersPrefix + "SessionDestroyed";

	/**
	 * Message id given to startMessage for each request, always with version 1.
	 */
	static final int HTTP_MSG_ID = 1507329;
	
	public static class HttpHeadersContainer
	{		
		public List<HttpHeader> getHeaders() {
			return listHeaders;
		}
		
		public void addHeader(String strName, String strValue)
		{
			listHeaders.add(new HttpHeader(strName, strValue));
		}
		
		public static class HttpHeader
		{
			public HttpHeader(String strName, String strValue)
			{
				m_name = strName;
				m_value = strValue;				
			}
			public String m_name, m_value;
		}
		
		/**
		 * Headers keep insertion order and duplicates are allowed; sendRequest writes them in
		 * exactly this order.
		 */
		private LinkedList<HttpHeader> listHeaders = new LinkedList<HttpHeader>();	
	}

    public static class HttpRequest extends HttpHeadersContainer
	{
		public String strMethod;
		public String strQueryString;
		public String strPathInfo; // Current Path Info
        public String strSessionSuffix;
        public String strRemoteUser;
		/**
		 * A value of -1 means unknown; sendRequest reads it only when m_RequestBytes is null, and
		 * otherwise falls back to a Content-Length header.
		 */
		public int nContentLen = -1;
		public byte[] m_RequestBytes;
		/**
		 * Defaults to true, so HTTP_CHUNKED_AWARE=1 is sent unless a caller clears it.
		 */
		public boolean bCanHandleHTTPChunking = true;
	}
	
	public static void sendRequest(HttpRequest request, SAWProtocolOutputStream sawOut) 
		throws IOException
	{
		// Precedence is array length, then nContentLen, then the header; with a 10-byte array and
		// nContentLen 50, 10 is sent. If nothing supplies a length, -1 goes on the wire.
		int contentLen = (request.m_RequestBytes != null) ?
								request.m_RequestBytes.length : request.nContentLen;
		if (contentLen < 0) {
			for(HttpRequest.HttpHeader header : request.getHeaders())
			{
				// The last matching "Content-Length" header wins
				if (CONTENT_LENGTH_HEADER.equalsIgnoreCase(header.m_name))
					contentLen = Integer.parseInt(header.m_value);
			}
		}
		sawOut.startMessage(SAWHttpBinding.HTTP_MSG_ID, (short) 1);
		// adjustString turns a null method or query string into an empty string rather than
		// passing null to the writer.
		SAWProtocol.writeStringUTF8(adjustString(request.strMethod), sawOut);
		SAWProtocol.writeStringUTF8(adjustString(request.strQueryString), sawOut);
		SAWProtocol.writeInt(contentLen, sawOut);
        if(request.bCanHandleHTTPChunking)
		  writeServerVariable(SAWHttpBinding.HTTP_CHUNKED_AWARE, "1", sawOut);
		if (request.strSessionSuffix != null)
			writeServerVariable(SAWHttpBinding.SESSION_COOKIE_SUFFIX, request.strSessionSuffix, sawOut);
		if (request.strRemoteUser != null)
			writeServerVariable(SAWHttpBinding.REMOTE_USER, request.strRemoteUser, sawOut);
		if (request.strPathInfo != null)
			writeServerVariable(SAWHttpBinding.PATH_INFO, request.strPathInfo, sawOut);
		// end of server variables
		SAWProtocol.writeStringUTF8("", sawOut);
	
		for(HttpRequest.HttpHeader header : request.getHeaders())
			writeHeader(header.m_name, header.m_value, sawOut);

		// end of pairs
		SAWProtocol.writeStringASCII("", sawOut);
		// Ends the header portion without ending the message, so body bytes can follow in the same
		// message.
		sawOut.finishChunk(false); // Intermediate chunk
		
		// With no in-memory body, the message is left open here.
		if (request.m_RequestBytes != null)
		{
			final OutputStream base = sawOut.getBaseStream();

			SAWProtocol.writeInt(contentLen, base);
			base.write(request.m_RequestBytes, 0, contentLen);

			sawOut.finishMessage(); // Final chunk
		}		
	}
	
	protected static void forwardRequestBody(InputStream istr, SAWProtocolOutputStream sawOut) throws IOException
	{
		final byte[] buf = new byte[8192]; // +++ Fixed size
		// A chunk is sent once more than 7992 bytes are buffered; reads of 5000 and then 3000 give
		// offset 8000, so one 8000-byte chunk goes out. Each read is capped at buf.length -
		// offset, so a chunk never exceeds 8192 bytes.
		final int maxToWrite = buf.length - 200;// +++ Fixed size
		final OutputStream base = sawOut.getBaseStream();
		int offset = 0;

		for(;;)
		{
			final int cnt = istr.read(buf, offset, buf.length - offset);
			
			if (cnt <= 0) // Nothing more read. Sending final chunk, if any
			{
				if (offset > 0)
					SAWProtocol.writeChunk(buf, offset, base);
				return;
			}
			else
			{
				offset += cnt;
				if (offset <= maxToWrite) continue; // Not time to send yet

				SAWProtocol.writeChunk(buf, offset, base);
				offset = 0;
			}
		}
	}
	
    public static class UnexpectedEndOfStream extends IOException {
		public UnexpectedEndOfStream() {
			super("Unexpected end of HTTP Request input stream");
		}
	}
	/**
	 * Writes reqlen as an int, then exactly reqlen bytes read from istr. If input ends early it
	 * throws UnexpectedEndOfStream. A zero length returns before the try, so nothing is written
	 * and istr is not closed there.
	 */
	protected static void forwardRequestBodyWithKnownLen(InputStream istr, SAWProtocolOutputStream sawOut, int reqlen)
		throws IOException
	{
		if (reqlen == 0) 
			return;
		
		try {
			// Buffer size is min(reqlen, 8192); with reqlen 20000, each read asks for at most
			// 8192, 8192 and then 3616 bytes, though read may return fewer.
			final byte[] buf = new byte[reqlen > 8192 ? 8192 : reqlen]; // +++ Fixed size
			final OutputStream base = sawOut.getBaseStream();
			
			SAWProtocol.writeInt(reqlen, base);
			
			for(int remaining = reqlen; remaining > 0;)
			{
				int cnt = istr.read(buf, 0, Math.min(buf.length, remaining));
				// A read of 0 bytes just loops again; only -1 counts as end of input.
				if (cnt < 0) {
					throw new UnexpectedEndOfStream();
				}
				base.write(buf, 0, cnt);
				remaining -= cnt;
			}
		}
		finally {
			istr.close(); // Always close the input stream
		}
	}
	
	public static class HTTPResponseHeaders extends HttpHeadersContainer
	{
		public int m_nRespCode;
		public boolean m_bErr;
		public boolean m_bBIPSRequestedToDestroySession;
	}
	
	/**
	 * Reads, in order, a one-byte error flag, an int status code, and ASCII name/value pairs until
	 * an empty name. It returns with the stream just past that empty name.
	 */
	public static HTTPResponseHeaders beginReadingResponse(SAWProtocolInputStream stream) throws IOException
	{
        HTTPResponseHeaders re = new HTTPResponseHeaders();
        stream.startReadingNewMessage();
        int bErr = stream.read();
        int nRespCode = SAWProtocol.readInt(stream);
        re.m_bErr = bErr != 0;
        re.m_nRespCode = nRespCode;
        
        for (String strNextHeader = SAWProtocol.readStringASCII(stream); strNextHeader.length() != 0; strNextHeader = SAWProtocol.readStringASCII(stream))
        {
        	if (strNextHeader.startsWith(SAWHttpBinding.internalHeadersPrefix))
        	{
        		// The value must still be read to keep the stream aligned on the next header name.
        		SAWProtocol.readStringASCII(stream); // internal header value is discarded
        		if (strNextHeader.equals(SAWHttpBinding.sOBIPSSessionDestroyed))
        			re.m_bBIPSRequestedToDestroySession = true;
        		continue;
        	}        	
        	re.addHeader(strNextHeader, SAWProtocol.readStringASCII(stream));
        }
		
        return re;
	}
	
	private static final String emptyString = new String();
	protected final static String adjustString(String x) {
		// Returns x itself when it is not null.
		return x == null?  emptyString : x;
	}
	
	/**
	 * Header names and values are written as ASCII, while server variables are written as UTF-8.
	 */
	public static void writeHeader(String strHeaderName, String strHeaderValue, SAWProtocolOutputStream stream) throws IOException
	{
		SAWProtocol.writeStringASCII(strHeaderName, stream);
		SAWProtocol.writeStringASCII(strHeaderValue, stream);		
	}
	
	public static void writeServerVariable(String varName, String varValue, SAWProtocolOutputStream stream) throws IOException
	{
		// A null value skips the whole pair, which lets sendRequest pass optional fields without
		// checking them.
		if (varValue != null) // Value may be null
		{
			SAWProtocol.writeStringUTF8(varName, stream);
			SAWProtocol.writeStringUTF8(varValue, stream);
		}
	}
}
