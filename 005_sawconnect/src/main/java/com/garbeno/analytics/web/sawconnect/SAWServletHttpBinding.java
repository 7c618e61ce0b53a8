/*
 * Relays an HTTP request from a servlet container to a back-end server over the SAW protocol, and
 * relays the reply back into the servlet response. The constructor reads configuration into
 * fields: trusted certificate DNs, chunking behaviour and the per-session concurrency limit.
 * forwardRequest writes one message in a fixed order: server variables (from writeSrvVariables),
 * then headers (from writeHeaders), then the body. forwardResponse reads the status, headers and
 * body of the reply in that same order. createHttpSession and enforceConcurrentSessionLimit share
 * the session settings and store a Semaphore in the HttpSession that caps how many requests from
 * one session can run at once.
 */
package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.AbstractConfigReader;
import com.garbeno.analytics.utils.HttpUtils;
import com.garbeno.analytics.utils.IOUtils;
import com.garbeno.analytics.utils.ssl.SSLConfigReader;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocol;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolInputStream;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * HTTP servlet specific functionality.
 */
public class SAWServletHttpBinding extends SAWHttpBinding
{
	/**
	 * Request attribute names that writeSrvVariables reads; each value is sent as a tenant or
	 * service server variable only when the attribute is present.
	 */
	private static final String SECURITY_CONTEXT_IDENTITY_DOMAIN_GUID_ATTRIBUTE_NAME = "oracle.bi.security.context.identityDomainGUID";
	private static final String SECURITY_CONTEXT_IDENTITY_DOMAIN_NAME_ATTRIBUTE_NAME = "oracle.bi.security.context.identityDomainName";
	
	private static final String SECURITY_CONTEXT_SERVICE_NAME_ATTRIBUTE_NAME = "oracle.bi.security.context.serviceName";
	private static final String SECURITY_CONTEXT_SERVICE_INSTANCE_KEY_ATTRIBUTE_NAME = "oracle.bi.security.context.serviceInstanceKey";
	
	/**
	 * Present only on some requests; when set, it is forwarded as SUBJECT_TOKEN.
	 */
	private static final String SECURITY_CONTEXT_SUBJECT_TOKEN_ATTRIBUTE_NAME = "oracle.bi.security.subjectToken";
	
	private static final String VA_CONTEXT_SESSION_ATTRIBUTE_NAME = "oracle.bitech.visualanalyzer.sessionId";
	
	/**
	 * Bit values that the constructor ORs into m_nForwardRequestFlags and that forwardRequest
	 * tests.
	 */
	public static final int REQUESTFLAG_CAN_HANDLE_HTTP_CHUNKING = 0x1;
	public static final int REQUESTFLAG_USE_PARAMMAP_IF_POSSIBLE = 0x2;

	/**
	 * Request (ServletRequest) attribute. Value is passed to MSS as SessionCookieSuffix parameter.
	 */
	public static final String strSessionCookieSuffix = "oracle.bi.presentation.SessionCookieSuffix";
	/**
	 * Request (ServletRequest) attribute. if present, overrides ServletRequest.remoteUser.
	 * If request.getRemoteUser() does not return any user name but this attribute is provided,
	 * the server will consider the user to be authenticated.
	 */
	public static final String strAuthenticatedRemoteUser = "oracle.bi.presentation.AuthenticatedRemoteUser";
	/**
	 * Request (ServletRequest) attribute. If request.getRemoteUser() does not return any user name
   * but this attribute is provided, the server must try to authenticate the user using this user name as source of the
   * user name.
	 */
	public static final String strNotAuthenticatedRemoteUser = "oracle.bi.presentation.NotAuthenticatedRemoteUser";
	/**
	 * Request (ServletRequest) attribute. Used in conjunction with strNotAuthenticatedRemoteUser to provide
	 * latteral data - the password associated with a user - for request-derived authentication.
	 */
	public static final String strNotAuthenticatedRemoteUserPwd = "oracle.bi.presentation.RemoteUserPwd";

	/**
	 * Request (ServletRequest) attribute. Map of <variable=value> string pairs, where variable is OLAPServer variable to be set.
	 */
	public static final String keyRequestVariablesAttributeName = "oracle.bi.ps.RequestVariablesAttributeName";
	/**
	 * Session (HTTPSession) attribute. An instance of Semaphore
	 */
	public static final String keySessionSemaphoreAttributeName = "oracle.bi.ps.SessionSemaphoreAttributeName";
	/**
	 * Request (ServletRequest) attribute. List<Cookie> containing additional response cookies 
	 */
	public static final String keyAdditionalResponseCookies = "oracle.bi.ps.AdditionalCookies";
	
	/**
	 * Canonical-form DN strings that client certificate subjects are matched against; null when
	 * none are configured, which turns off certificate-derived user names.
	 */
	private Vector	m_trustedPrincipals;
	/**
	 * True only in CHUNKING_MODE_AUTO; forwardResponse then drops the Transfer-Encoding header and
	 * passes any content-type header through setContentType.
	 */
	private boolean m_bStripTransferEncoding;
	
	/**
	 * Leaves every setting at its default: flags 0, no trusted DNs, no concurrency limit.
	 */
	protected SAWServletHttpBinding()
	{
	}
	
	private int m_nForwardRequestFlags = 0;
	/**
	 * A negative value means no limit: enforceConcurrentSessionLimit returns null at once, and
	 * createHttpSession is allowed to create sessions.
	 */
	private int m_nConcurrentSessionLimit = -1;
	/**
	 * Number of seconds tryAcquire waits for a session permit before enforceConcurrentSessionLimit
	 * throws.
	 */
	private int m_nConcurrentSessionsLimitWaitTimeoutSec = 30;
	private boolean m_bFairSemaphoreConcurrentSessionLimit = true;
	private boolean m_bCreateHttpSession = false;
	
	/**
	 * Holds the raw configured values before the constructor copies them; the defaults match the
	 * binding fields, so each value is passed to the reader as the fallback for its parameter.
	 */
	private static class Config
	{
		String strTrustedRemoteDNs;
		HttpForwardConfig httpForwardConfig;
		int m_nConcurrentSessionLimit = -1;
		int m_nConcurrentSessionsLimitWaitTimeoutSec = 30;
		boolean m_bFairSemaphoreConcurrentSessionLimit = true;
		boolean m_bCreateHttpSession = false;
	}
	
	private static class SAWServletHttpBindingConfigReader extends AbstractConfigReader
	{
		public static Config readConfig(AbstractConfig ac) throws AbstractConfigException
		{
			return (new SAWServletHttpBindingConfigReader())._readConfig(ac);
		}
		
		public Config _readConfig(AbstractConfig ac) throws AbstractConfigException
		{
			Config c = new Config();
			c.strTrustedRemoteDNs				= ac.getConfigParam("oracle.bi.presentation.TrustedRemoteDNs");
			c.httpForwardConfig					= new HttpForwardConfigReader().readHttpForwardConfig(ac);
			c.m_nConcurrentSessionLimit		= getIntParam(ac, "oracle.bi.presentation.ConcurrentSessionsLimit",
															c.m_nConcurrentSessionLimit, false);
			c.m_bFairSemaphoreConcurrentSessionLimit = getBooleanParam(ac, "oracle.bi.presentation.UseFairSemaphoreForConcurrentSessionLimit",
													c.m_bFairSemaphoreConcurrentSessionLimit, false);
			c.m_bCreateHttpSession				= getBooleanParam(ac, "oracle.bi.presentation.CreateHttpSession",
															   c.m_bCreateHttpSession, false);
			c.m_nConcurrentSessionsLimitWaitTimeoutSec = getIntParam(ac, "oracle.bi.presentation.ConcurrentSessionsLimitWaitTimeoutSec",
					c.m_nConcurrentSessionsLimitWaitTimeoutSec, false);
			return c;
		}
	}
	
	public SAWServletHttpBinding(AbstractConfig ac) throws AbstractConfigException
	{
		Config c = SAWServletHttpBindingConfigReader.readConfig(ac);
		
		//	Parse Trusted Remote DNs
		if (c.strTrustedRemoteDNs != null && c.strTrustedRemoteDNs.length() != 0)
		{
			// The DNs are stored as canonical strings so that writeSrvVariables can compare them
			// with the canonical name of a certificate subject using plain string suffix checks.
			Vector	vTrustedX500Principals = SSLConfigReader.parseDNList(c.strTrustedRemoteDNs);
			// We need to store canonical form of the DNs.
			Vector vTrustedCanonicalPrincipals = new Vector();
			for (Iterator it = vTrustedX500Principals.iterator(); it.hasNext(); )
			{
				X500Principal p = (X500Principal)it.next();
				vTrustedCanonicalPrincipals.add(p.getName(X500Principal.CANONICAL));
			}
			// A list that parses to no entries leaves m_trustedPrincipals null, so certificate
			// lookup stays off.
			if (vTrustedCanonicalPrincipals.size() > 0)
				m_trustedPrincipals = vTrustedCanonicalPrincipals;
		}

		HttpForwardConfig httpForwardConfig = c.httpForwardConfig;
		// Any mode except NO counts as chunk-capable, and only AUTO also strips Transfer-Encoding.
		// For example, NO gives flags 0 and no stripping, while AUTO sets the chunking bit and
		// turns on stripping.
		boolean bCanHandleChunking = (httpForwardConfig.m_httpChunkingCaps !=
									  HttpForwardConfig.CHUNKING_MODE_NO);
		boolean bUseRequestParamsMap = httpForwardConfig.m_bUseRequestParamsMap;
		m_bStripTransferEncoding = (httpForwardConfig.m_httpChunkingCaps ==
									HttpForwardConfig.CHUNKING_MODE_AUTO);
		
		if (bCanHandleChunking)
			m_nForwardRequestFlags |= REQUESTFLAG_CAN_HANDLE_HTTP_CHUNKING;
		if (bUseRequestParamsMap)
			m_nForwardRequestFlags |= REQUESTFLAG_USE_PARAMMAP_IF_POSSIBLE;
		m_bFairSemaphoreConcurrentSessionLimit = c.m_bFairSemaphoreConcurrentSessionLimit;
		m_nConcurrentSessionsLimitWaitTimeoutSec = c.m_nConcurrentSessionsLimitWaitTimeoutSec;
		m_nConcurrentSessionLimit = c.m_nConcurrentSessionLimit;
		m_bCreateHttpSession = c.m_bCreateHttpSession;
	}
	
	/**
	 * Writes one HTTP message. The server variables and headers go in the first chunk, finishChunk
	 * closes it, and the body follows; finishMessage must come last.
	 */
	public void forwardRequest(HttpServletRequest req, SAWProtocolOutputStream spos) throws IOException
	{
		boolean bCanHandleChunking = (m_nForwardRequestFlags &
									  REQUESTFLAG_CAN_HANDLE_HTTP_CHUNKING) != 0;
		boolean bUseRequestParamsMap = (m_nForwardRequestFlags &
									  REQUESTFLAG_USE_PARAMMAP_IF_POSSIBLE) != 0;
		spos.startMessage(HTTP_MSG_ID, (short) 1);
		// getContentLength returns -1 when the length is unknown; the body is then copied to end
		// of stream further down.
		int nLen = req.getContentLength();
		String composedRequestBody = null;
		// For form-encoded bodies of known length, and only when the flag is set, the body is
		// rebuilt from the parameter map instead of being read from the input stream. nLen then
		// becomes the length of the rebuilt string.
		boolean bUseRequestBodyFromParamsMap = nLen >= 0 && bUseRequestParamsMap &&
												req.getContentType() != null &&
												req.getContentType().startsWith("application/x-www-form-urlencoded");
		if (bUseRequestBodyFromParamsMap)
		{
			composedRequestBody = composeRequestBodyFromParamsMap(req, spos);
			nLen = composedRequestBody.length();
		}
		// Both writeSrvVariables and writeHeaders get the replacement length, so the declared
		// length matches the body actually sent; for other requests the client's Content-Length
		// header is passed on unchanged.
		writeSrvVariables(req, spos, nLen, bCanHandleChunking);
		writeHeaders(req, bUseRequestBodyFromParamsMap ? nLen : -1, spos);
		spos.finishChunk(false);	// close chunk
		//	Send the body
		if ( nLen >= 0 )
		{
			if (bUseRequestBodyFromParamsMap)
			{
				if (composedRequestBody != null)
					spos.write(composedRequestBody.getBytes("UTF-8"));
			}
			else
				forwardRequestBodyWithKnownLen(req.getInputStream(), spos, nLen);
		}
		else
		{
			// Unknown length: bytes are streamed until the input stream ends.
			IOUtils.copyStreams(req.getInputStream(), spos);
		}
		//	Finish the message.
		spos.finishMessage();
	}
	
	/**
	 * Reads one reply message in this order: a header-section type byte, the status int,
	 * name/value header pairs ending with an empty name, then body data until the message ends.
	 */
	public void forwardResponse(HttpServletRequest req, HttpServletResponse resp,
								SAWProtocolInputStream spis) throws IOException
	{
		boolean bStripTransferEncoding = m_bStripTransferEncoding;

		spis.startReadingNewMessage();
		int headerSectionType = spis.read();
		int nHttpStatusCode = SAWProtocol.readInt(spis);
		// Type 0 sets the status normally; any other value goes through sendError with the same
		// code.
		if (headerSectionType == 0)
			resp.setStatus(nHttpStatusCode);
		else
			resp.sendError(nHttpStatusCode);
		//	Read the response headers up to the empty header name.
		//	Internal headers are consumed here and never reach the client.
		for (;;)
		{
			String	strHName = SAWProtocol.readStringASCII(spis);
			if (strHName.length() == 0)
				break;
			else if(strHName.startsWith("OBIPSInternal_")){
				// The value is read even when it is thrown away; every header name must have its
				// value consumed, or the next read would take a value for a name.
				SAWProtocol.readStringASCII(spis);
				if (strHName.equals("OBIPSInternal_SessionDestroyed"))
				{
					// getSession(false) invalidates an existing session but never creates one just
					// to destroy it.
					HttpSession session = req.getSession(false);
					if (session != null)
						session.invalidate();
				}
			} else if (bStripTransferEncoding) {
				//catching content-type in case someone capitalizes CONTENT-type or some
				//other way where the potential for a missing Content-type is great.
				if (strHName.equalsIgnoreCase("content-type")) {
					resp.setContentType(SAWProtocol.readStringASCII(spis));
				} else if(strHName.equals("Transfer-Encoding")){
					//don't forward transfer encoding
					SAWProtocol.readStringASCII(spis);
				} else {
					// Headers that are not special are copied as they are; a name that repeats
					// adds one more value instead of replacing the earlier one.
					resp.addHeader(strHName, SAWProtocol.readStringASCII(spis));
				}
			} else
				resp.addHeader(strHName, SAWProtocol.readStringASCII(spis));
		}
		//send the additional cookies
		List<Cookie> additionalCookies = (List<Cookie>) req.getAttribute(keyAdditionalResponseCookies);
		// The cookies come from a request attribute and are added before getOutputStream, while
		// headers can still be changed.
		if( additionalCookies != null )
			for( Cookie cookie : additionalCookies )
				resp.addCookie( cookie );
		// A 32768-byte buffer; each read may return fewer bytes, and only the count returned is
		// written.
		byte[] extractedData = new byte[32768];
		OutputStream responseOutputStream = resp.getOutputStream();
		try
		{
			while (spis.hasMoreData())
			{
				int nBytesExtracted = spis.read(extractedData);
				if (nBytesExtracted > 0)
				{
					responseOutputStream.write(extractedData, 0, nBytesExtracted);
				}
				// Flushing at each protocol chunk boundary lets the client receive data as the
				// back end produces it, instead of when the buffer fills.
				if (spis.isReadOverChunkBoundaries())
				{
					/* re-flush on each chunk boundary */
					spis.clearReadOverChunkBoundariesFlag();
					responseOutputStream.flush();
				}
			}
		}
		finally
		{
			// Errors on close are ignored so they cannot replace an exception thrown from the copy
			// loop.
			try
			{
				responseOutputStream.close();
			}
			catch (Exception eIgnore)
			{
			}
		}
	}

	public void writeSrvVariables(HttpServletRequest req, SAWProtocolOutputStream spos,
								  boolean bCanHandleChunking) throws IOException
	{
		// Uses the request's own Content-Length, which is -1 when it is unknown.
		writeSrvVariables(req, spos, req.getContentLength(), bCanHandleChunking);
	}
	
	/**
	 * The user is taken from the first source that has one: getRemoteUser, then the
	 * authenticated-user attribute, then a trusted client certificate. Only when none of these has
	 * a user are the not-authenticated user and password attributes sent. Output: method, query
	 * string and length, then name/value server variables, then an empty name as terminator.
	 */
	public void writeSrvVariables(HttpServletRequest req, SAWProtocolOutputStream spos,
								  int nContentLength, boolean bCanHandleChunking) throws IOException
	{
		String sRemoteUser = req.getRemoteUser();
		if (sRemoteUser == null)
			sRemoteUser =
				(String)req.getAttribute(strAuthenticatedRemoteUser);
		X500Principal x500Principal = null;
		Object certObj = req.getAttribute("javax.servlet.request.X509Certificate");
		// The certificate is looked at only when no user has been found yet, and only the first
		// certificate in the chain is used.
		if (sRemoteUser == null && certObj != null)
		{
			X509Certificate[] certArray = (X509Certificate[])certObj;
			if( certArray.length != 0 )
			{
				X509Certificate x509Cert = certArray[0];
				//	We want to try SSL certificat user only if we are
				//	explicitly listed as trusted.
				if (m_trustedPrincipals != null)
					x500Principal = x509Cert.getSubjectX500Principal();
				// Stays null whenever no trusted DNs are configured, so this whole block is
				// skipped.
				if (x500Principal != null) {
					String canonName = x500Principal.getName(X500Principal.CANONICAL);
					boolean bIsFromTrusted = false;
					if (canonName != null) {
						// The subject is trusted if its canonical DN equals, or sits below, any
						// configured DN; the first match ends the search.
						for (int i = 0, nItemCount = m_trustedPrincipals.size(); i < nItemCount; i++)
						{
							String sTrustedPrincipal = (String)m_trustedPrincipals.get(i);
							if (isDNSuffix(canonName, sTrustedPrincipal))
							{
								bIsFromTrusted = true;
								break;
							}
						}
						//	Take the value of the first RDN as the user name
						if (bIsFromTrusted)
						{
							// The user name is the value of the first RDN. For example,
							// "cn=user1,ou=staff,dc=org" splits to "cn=user1" and then to "user1";
							// an RDN with no '=' is used whole.
							String[] sX500Array = x500Principal.getName(X500Principal.CANONICAL).split(",");
							String[] sCNArray = sX500Array[0].split("=");
							sRemoteUser = sCNArray.length > 1 ? sCNArray[1] : sCNArray[0];
						}
					}
				}
			}
		}
		String	sNotAuthenticatedRemoteUser = null;
		String	sNotAuthenticatedRemoteUserPwd = null;
		// These attributes are read only when no user was found above, so an authenticated user
		// always takes precedence over them.
		if (sRemoteUser == null)
		{
			sNotAuthenticatedRemoteUser =
				(String)req.getAttribute(strNotAuthenticatedRemoteUser);
			sNotAuthenticatedRemoteUserPwd =
				(String)req.getAttribute(strNotAuthenticatedRemoteUserPwd);
		}
		SAWProtocol.writeStringUTF8(adjustString(req.getMethod()), spos);	//			REQUEST_METHOD
		SAWProtocol.writeStringUTF8(adjustString(req.getQueryString()), spos);	//	QUERY_STRING
		SAWProtocol.writeInt(nContentLength, spos);
		//	Now write server variables
		StringBuffer	cookiesVal = new StringBuffer();
		// All Cookie headers are joined with "; " into one HTTP_COOKIE value; for example, "a=1"
		// and "b=2" become "a=1; b=2", and no Cookie header gives an empty string.
		Enumeration	headers = req.getHeaders("cookie");
		while (headers.hasMoreElements())
		{
			if (cookiesVal.length() > 0)
				cookiesVal.append("; ");
			cookiesVal.append((String)headers.nextElement());
		}
		writeServerVariable("HTTP_COOKIE", cookiesVal.toString(), spos);
		writeServerVariable("AUTH_TYPE", req.getAuthType(), spos);
		writeServerVariable("CONTENT_TYPE", req.getContentType(), spos);
		writeServerVariable("PATH_INFO", req.getPathInfo(), spos);
		writeServerVariable("PATH_TRANSLATED", req.getPathTranslated(), spos);
		writeServerVariable("REMOTE_USER", sRemoteUser, spos);
		writeServerVariable("REMOTE_HOST", req.getRemoteHost(), spos);
		writeServerVariable("REMOTE_ADDR", req.getRemoteAddr(), spos);
		writeServerVariable("SCRIPT_NAME", req.getServletPath(), spos);
		writeServerVariable("SERVER_PORT", Integer.toString(req.getServerPort()), spos);
		writeServerVariable("SERVER_NAME", req.getServerName(), spos);
		writeServerVariable("IS_SECURE", req.isSecure() ? "1" : "0", spos);
		
		writeServerVariable("SERVER_PROTOCOL", req.getProtocol(), spos);
		writeServerVariable("URL", req.getRequestURI(), spos);
		// 'inject' user-provided session cookie suffix if any came with the request
		String	strSessionCookieSuffixValue =
			(String)req.getAttribute(strSessionCookieSuffix);
		// An empty suffix is treated the same as a missing one and is not sent.
		if (strSessionCookieSuffixValue != null &&
			strSessionCookieSuffixValue.length() > 0)
		{
			writeServerVariable(SESSION_COOKIE_SUFFIX, strSessionCookieSuffixValue, spos);
		}
		
		if (bCanHandleChunking)
			writeServerVariable("HTTP_CHUNKED_AWARE", "1", spos);

		if (sNotAuthenticatedRemoteUser != null)
		{
			writeServerVariable(NOTAUTHREMOTE_USER, sNotAuthenticatedRemoteUser, spos);
		}
		if (sNotAuthenticatedRemoteUserPwd != null)
		{
			writeServerVariable(NOTAUTHREMOTE_USER_PWD, sNotAuthenticatedRemoteUserPwd, spos);
		}

		String identityDomainGuid = (String) req.getAttribute(SECURITY_CONTEXT_IDENTITY_DOMAIN_GUID_ATTRIBUTE_NAME);
		if (identityDomainGuid != null) {
			writeServerVariable("TENANT_GUID", identityDomainGuid, spos);
		}
		String identityDomainName = (String) req.getAttribute(SECURITY_CONTEXT_IDENTITY_DOMAIN_NAME_ATTRIBUTE_NAME);
		if (identityDomainName != null) {
			writeServerVariable("TENANT_NAME", identityDomainName, spos);
		}
		
		String serviceName = (String) req.getAttribute(SECURITY_CONTEXT_SERVICE_NAME_ATTRIBUTE_NAME);
		if (serviceName != null) {
			writeServerVariable("SERVICE_NAME", serviceName, spos);
		}
		String serviceInstanceKey = (String) req.getAttribute(SECURITY_CONTEXT_SERVICE_INSTANCE_KEY_ATTRIBUTE_NAME);
		if (serviceInstanceKey != null) {
			writeServerVariable("SERVICE_INSTANCE_KEY", serviceInstanceKey, spos);
		}

		String subjectToken = (String) req.getAttribute(SECURITY_CONTEXT_SUBJECT_TOKEN_ATTRIBUTE_NAME);
		if (subjectToken != null) {
			writeServerVariable("SUBJECT_TOKEN", subjectToken, spos);
		}
		
		String vaSession = (String) req.getAttribute(VA_CONTEXT_SESSION_ATTRIBUTE_NAME);
		if (vaSession != null) {
			writeServerVariable("VISUALANALYZER_SESSION", vaSession, spos);
		}

		// Caller-supplied variables are written last, in the map's iteration order, after all the
		// built-in ones.
		Map<String, String> requestVariablesMap = (Map<String, String>)req.getAttribute(keyRequestVariablesAttributeName);
		if (requestVariablesMap != null)
		{
			for (Iterator it = requestVariablesMap.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry<String, String> me = (Map.Entry<String, String>)it.next();
				writeServerVariable(me.getKey(), me.getValue(), spos);
			}
		}

		
		// The empty name marks the end of the server-variable list for the reader.
		SAWProtocol.writeStringUTF8("", spos);
	}
	
	/**
	 * Returns true if the canonical DN equals the given canonical DN or lies
	 * below it, i.e. the suffix starts at an unescaped RDN separator.
	 */
	private static boolean isDNSuffix(String dn, String suffix)
	{
		if (!dn.endsWith(suffix))
			return false;
		int start = dn.length() - suffix.length();
		// An empty suffix matches any DN, and start 0 means the two strings are equal.
		if (start == 0 || suffix.length() == 0)
			return true;
		// The suffix must start right after a comma. For example, dn "cn=x,o=org" with suffix
		// "o=org" gives start 5 and a comma at index 4, so it matches, while "cn=xo=org" does not.
		if (dn.charAt(start - 1) != ',')
			return false;
		// The comma counts as a separator only if an even number of backslashes come before it;
		// "cn=a\,o=org" has one backslash, so the comma is escaped and the result is false.
		int nBackslashes = 0;
		for (int i = start - 2; i >= 0 && dn.charAt(i) == '\\'; i--)
			nBackslashes++;
		return nBackslashes % 2 == 0;
	}

	/**
	 * Sends every header exactly as received, with no Content-Length replacement.
	 */
	public static void writeHeaders(HttpServletRequest req, SAWProtocolOutputStream spos) throws IOException
	{
		writeHeaders(req, -1, spos);
	}
	
	/** a use case is where we want to replace Content-Length and
	 *	write it calculated from the body read from ServletInputStream,
	 *	not taken from header incoming from the client
	 */
	public static void writeHeaders(HttpServletRequest req, int nReplaceContentLengthWith, SAWProtocolOutputStream spos) throws IOException
	{
		// Each header name is written once per value. Content-Length is matched without regard to
		// case and, when a replacement length is given, is written once with that value.
		for (Enumeration enumNames = req.getHeaderNames(); enumNames.hasMoreElements(); )
		{
			String	strHeader = (String)enumNames.nextElement();
			if ( nReplaceContentLengthWith >= 0 &&
				 strHeader.equalsIgnoreCase("Content-Length") )
			{
				writeHeader(strHeader, Integer.toString(nReplaceContentLengthWith), spos);
			}
			else
			{
				for (Enumeration enumValues = req.getHeaders(strHeader); enumValues.hasMoreElements(); )
					writeHeader(strHeader, (String)enumValues.nextElement(), spos);
			}
		}
		// The empty name ends the header list, just as it does in the list that forwardResponse
		// reads.
		SAWProtocol.writeStringASCII("", spos);
	}

	static String composeRequestBodyFromParamsMap(HttpServletRequest req,
														SAWProtocolOutputStream spos)
		throws UnsupportedEncodingException
	{
		// getParameterMap combines query-string and body parameters, so the query-string
		// parameters are parsed and passed as exclusions to keep them out of the rebuilt body.
		Hashtable exclusions = HttpUtils.parseQueryString(req.getQueryString(),
														  "UTF-8");
		Map paramsMap = req.getParameterMap();
		return HttpUtils.composeRequestBodyFromParamsMap(paramsMap, exclusions);
	}
	
    public void createHttpSession(HttpServletRequest req)
    {
        // With a concurrency limit set, session creation is left to enforceConcurrentSessionLimit,
        // which always calls getSession(true).
        if (m_bCreateHttpSession && m_nConcurrentSessionLimit < 0) {
            req.getSession(true);
        }
    }

	/**
	 * Returns the session semaphore with one permit already taken and never released here, or null
	 * when there is no limit. For example, with a limit of 2, a third concurrent request from the
	 * same session waits up to the timeout and then gets an exception.
	 */
	public Semaphore enforceConcurrentSessionLimit(HttpServletRequest req) throws Exception {
		if (m_nConcurrentSessionLimit < 0)
		{
			return null;
		}
		HttpSession session = req.getSession(true);
		if (session == null) {
		    return null;
		}
		Semaphore sessionSemaphore = (Semaphore)session.getAttribute(
												keySessionSemaphoreAttributeName);
		// double-check idiom
		if (sessionSemaphore == null) {
		    synchronized(session) {
		        sessionSemaphore = (Semaphore)session.getAttribute(
		                keySessionSemaphoreAttributeName);
		        if (sessionSemaphore == null) {
		            // The permit count is the configured limit; a fair semaphore gives permits to
		            // waiters in arrival order.
		            sessionSemaphore = new Semaphore(m_nConcurrentSessionLimit,
		                                    m_bFairSemaphoreConcurrentSessionLimit);
		            session.setAttribute(keySessionSemaphoreAttributeName,
		                    sessionSemaphore);
		        }
		    }
		}
		// give up after the configured wait timeout
		try {
			// tryAcquire returns false on timeout, and execution then falls through to the
			// exception below.
			if (sessionSemaphore.tryAcquire(m_nConcurrentSessionsLimitWaitTimeoutSec, TimeUnit.SECONDS))
				return sessionSemaphore;
		}
		catch (InterruptedException e) {
			// An interrupt is rethrown; any other exception returns null, and the request goes
			// ahead without holding a permit.
			throw e;
		}
		catch (Exception ex) {
			//should not happen
			return null;
		}

		throw new Exception("Timeout waiting on concurrent sessions semaphore.");
	}
}
