/*
 * Runs a sequence of calls against a SAW server. It logs on through a SOAP factory over TCP, shows
 * a logon fault, echoes an attachment through SAWSOAPTcpConnector, takes sessions from a BIPS
 * sessions cache, then logs off. When a second argument is given, it repeats logon and getCurUser
 * over HTTP. The connector step uses the session id from the first logon and the cache step uses
 * the same service, so logoff and factory.shutdown come after both.
 */
package com.garbeno.analytics.example;

import com.garbeno.analytics.utils.MapBasedConfig;
import com.garbeno.analytics.web.jaxwsutils.BIPSSoapFactory;
import com.garbeno.analytics.web.jaxwsutils.SAWSOAPTcpConnector;
import com.garbeno.analytics.web.jaxwsutils.SAWSoapConstants;

import com.sun.xml.ws.util.ByteArrayDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPFaultException;

import oracle.bi.web.common.AbstractConfig;
import oracle.bi.web.jaxwsutils.BIPSSessionsCache;
import oracle.bi.web.jaxwsutils.BIPSSessionsCacheFactory;
import oracle.bi.web.soap.EchoContent;
import oracle.bi.web.soap.EchoContentResult;
import oracle.bi.web.soap.LogonExParams;
import oracle.bi.web.soap.NameValuePair;
import oracle.bi.web.soap.SAWSessionServiceSoap;

/**
 * Calls a SAW server's web services through the client libraries.
 *
 * Run: Example HOST:PORT[,HOST:PORT...] [URL of saw.dll in the web app]
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// With no arguments the server list defaults to localhost:9710. A comma-separated list
		// such as host1:9710,host2:9710 is passed on as given.
		String strServers = args.length > 0 ? args[0] : "localhost:9710";

		// BIPSSoapFactory over the TCP bridge
		BIPSSoapFactory.QuickHackConfig soapConfig = new BIPSSoapFactory.QuickHackConfig();
		soapConfig.setSawservers(strServers);
		BIPSSoapFactory factory = BIPSSoapFactory.createBIPSSoapFactory(soapConfig, "example");
		final SAWSessionServiceSoap session = factory.createService(SAWSessionServiceSoap.class);
		String strSessionID = session.logon("Administrator", "secret");
		System.out.println("logon: session " + strSessionID);
		System.out.println("getCurUser: " + session.getCurUser(strSessionID));
		try
		{
			// The catch turns the fault from an empty-password logon into a printed line instead
			// of ending the run.
			session.logon("Administrator", "");
		}
		catch (SOAPFaultException e)
		{
			System.out.println("logon with an empty password: fault " + e.getFault().getFaultString());
		}

		// an attachment both ways, with SAWSOAPTcpConnector
		Map<String, String> map = new HashMap<String, String>();
		map.put("oracle.bi.presentation.sawservers", strServers);
		// The connector takes its server list from the map under this key.
		SAWSOAPTcpConnector connector = SAWSOAPTcpConnector.createInstance(new MapBasedConfig(map, null), BIPSSoapFactory.PUBLIC_PACKAGE_NAME);
		EchoContent echo = new EchoContent();
		echo.setSessionID(strSessionID);
		echo.setContent(new DataHandler(new ByteArrayDataSource("attached bytes".getBytes("UTF-8"), "application/octet-stream")));
		// the session id routes the call to the server that holds the session
		EchoContentResult echoed = (EchoContentResult) connector.invokeSoapMethod(echo, "SoapImpl=replicationService", strSessionID);
		// readAllBytes needs Java 9 or later.
		System.out.println("echoContent: " + new String(echoed.getContent().getInputStream().readAllBytes(), "UTF-8"));
		connector.close();

		// sessions from a BIPS sessions cache
		AbstractConfig cacheConfig = BIPSSessionsCacheFactory.createDefaultConfigForUIIntegration(soapConfig);
		// The cache factory gets the logged-on service, and the anonymous SessionFactory below
		// creates the sessions that the cache holds.
		BIPSSessionsCacheFactory cacheFactory = BIPSSessionsCacheFactory.createFactory(cacheConfig, session);
		BIPSSessionsCache cache = cacheFactory.createBIPSSoapCache(new BIPSSessionsCacheFactory.SessionFactory()
		{
			public String createSession() throws Exception
			{
				return session.logon("cacheuser", "secret");
			}

			// a cache for one server asks for its sessions there (ForceServerID)
			public String createSession(Map<String, String> additionalParams) throws Exception
			{
				// A null map falls back to a plain logon. Otherwise each entry becomes one
				// NameValuePair in the logonex call.
				if (additionalParams == null)
					return createSession();
				LogonExParams params = new LogonExParams();
				for (Map.Entry<String, String> e : additionalParams.entrySet())
				{
					NameValuePair p = new NameValuePair();
					p.setName(e.getKey());
					p.setValue(e.getValue());
					params.getLogonParams().add(p);
				}
				return session.logonex("cacheuser", "secret", params);
			}
		}, "example cache", cacheConfig);
		BIPSSessionsCache.SessionHandle h1 = cache.getSession();
		System.out.println("cache: session " + h1.getSessionID() + " of " + session.getCurUser(h1.getSessionID()));
		h1.close();
		// The second request passes, as a hint, the server id derived from the first handle's
		// session id.
		BIPSSessionsCache.SessionHandle h2 = cache.getSessionWithServerHint(BIPSSessionsCacheFactory.serverIDFromSessionID(h1.getSessionID()));
		System.out.println("cache: session " + h2.getSessionID() + " again, after the first handle was closed");
		h2.close();
		// The cache factory is shut down before logoff, while the session it was built on is still
		// valid.
		cacheFactory.shutdown();

		session.logoff(strSessionID);
		System.out.println("logoff: done");
		factory.shutdown();

		// The HTTP part runs only when a second argument gives the URL of saw.dll.
		if (args.length > 1)
		{
			// over HTTP through the web app: a JAX-WS stub made from the server's WSDL
			BIPSSoapFactory httpFactory = BIPSSoapFactory.createBIPSSoapFactory(new BIPSSoapFactory.QuickHackConfig(args[1]), "example");
			SAWSessionServiceSoap httpSession = httpFactory.createService(SAWSessionServiceSoap.class);
			String strHttpSessionID = httpSession.logon("Administrator", "secret");
			System.out.println("HTTP " + args[1] + ": logon, getCurUser: " + httpSession.getCurUser(strHttpSessionID));

			// the same stub through the web app's SAWTcpProvider endpoint
			String strProvider = args[1].substring(0, args[1].lastIndexOf('/')) + "/soap/nQSessionService";
			((BindingProvider) httpSession).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, strProvider);
			// The address set just above cuts the URL after its last '/' and appends
			// soap/nQSessionService, so .../analytics/saw.dll becomes
			// .../analytics/soap/nQSessionService. The session id from the HTTP logon is reused
			// there.
			System.out.println("HTTP " + strProvider + ": getCurUser: " + httpSession.getCurUser(strHttpSessionID));
			httpSession.logoff(strHttpSessionID);
			System.out.println("HTTP: logoff done");
			httpFactory.shutdown();
		}
	}
}
