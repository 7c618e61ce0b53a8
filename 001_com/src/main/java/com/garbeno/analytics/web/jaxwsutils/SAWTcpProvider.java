/*
 * JAX-WS provider that takes whole SOAP messages on the server side and passes each one to a
 * SoapTcpBridge. The bridge is built on the first call from one of three configurations: the
 * default loader, an external property file alone, or that file combined with the servlet context
 * configuration. Each request is routed by the last segment of its path, which becomes the
 * "SoapImpl=" query string. If configured, the caller's principal is forwarded to the bridge.
 */
package com.garbeno.analytics.web.jaxwsutils;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.DualConfig;
import com.garbeno.analytics.utils.PropertyFileConfig;
import com.garbeno.analytics.web.j2eeutils.AbstractConfigLoader;
import com.garbeno.analytics.web.j2eeutils.ServletConfigFactory;

import java.lang.reflect.Method;
import java.security.Principal;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.security.auth.Subject;
import javax.servlet.ServletContext;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOM;

@WebServiceProvider
@ServiceMode(value=Service.Mode.MESSAGE)
@MTOM
public class SAWTcpProvider implements Provider<SOAPMessage>  {
	
    /**
     * Volatile because invoke reads it without a lock while initBridge writes it under one.
     * m_bForwardPrincipal is set before this volatile write, so a thread that sees the bridge also
     * sees the flag.
     */
    private volatile SoapTcpBridge m_SoapTcpBridge;
    /**
     * When this is null or empty, configuration comes from AbstractConfigLoader and the servlet
     * context.
     */
    @Resource
    String externalConfigFile;
    @Resource
    private WebServiceContext context;

    boolean   m_bForwardPrincipal;

	public SAWTcpProvider() throws Exception {
	}
	
	public SOAPMessage invoke(SOAPMessage request) {

		try {
			if (m_SoapTcpBridge == null)
				initBridge();
			MessageContext mctx = context.getMessageContext();

        try {
        	// Reflection lets the provider run without the WSS library on the classpath. Only
        	// ClassNotFoundException is caught here; any other reflection failure reaches the
        	// outer catch.
        	Method getSubject = Class.forName("com.sun.xml.wss.SubjectAccessor").getMethod("getRequesterSubject", Object.class);
			Subject sub = (Subject)getSubject.invoke(null, context);
	        Principal userPrincipal = context.getUserPrincipal();
	        if (userPrincipal != null) {
    			System.out.println("Provider Subject=" +		sub);
	        }
	        else {
    			System.out.println("Provider Subject=<null>");
	        }	        
        }
        catch (ClassNotFoundException e) {
        	System.out.println("Class com.sun.xml.wss.SubjectAccessor not found");
		}

			SoapTcpBridge.OptionalParameters optionalParameters = new SoapTcpBridge.OptionalParameters();
			
			String pathInfo = (String)mctx.get(MessageContext.PATH_INFO);

			// the last path segment names the SOAP implementation
			String[] path = pathInfo.split("/");
			// For example, "/analytics/xmlViewService" splits into "", "analytics" and
			// "xmlViewService", which gives "SoapImpl=xmlViewService". Trailing empty pieces are
			// dropped by split, so "/a/b/" still yields "b".
			String soapImplItem = path[path.length-1];

			optionalParameters.sQueryString = "SoapImpl=" + soapImplItem;

			if (m_bForwardPrincipal)
				optionalParameters.m_principal = context.getUserPrincipal();

			// Mode 2 is the server-side counterpart to MODE_CLIENT_HANDLER used by SAWTcpHandler.
			return m_SoapTcpBridge.handleMessage(request, mctx, 2, optionalParameters);
		}
		catch (Exception ex) {
			  // Provider.invoke cannot throw checked exceptions, so every failure, including a
			  // missing path, reaches JAX-WS wrapped in a RuntimeException.
			  throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Rechecks the field under the lock, so threads that all saw null in invoke build only one
	 * bridge.
	 */
	private synchronized void initBridge() throws Exception{
		if (m_SoapTcpBridge != null)
			return;

		AbstractConfig cfg;
		ServletContext servletCtx = (ServletContext)context.getMessageContext().get(MessageContext.SERVLET_CONTEXT);
		if (externalConfigFile == null || externalConfigFile.length() == 0) {
			// the same sources as SAWBridge: the ConfigFilePath file and the context parameters
			cfg = AbstractConfigLoader.createAbstractConfig(servletCtx, Logger.getLogger("saw.init.sawtcpprovider"));
		}
		else {
			// Without a servlet context, the property file is the only source. Otherwise it is
			// placed first, before the servlet config, in the DualConfig array.
			if (servletCtx == null) {
				cfg = new PropertyFileConfig(externalConfigFile, null);
			}
			else {
				PropertyFileConfig pfc = new PropertyFileConfig(externalConfigFile, null);
				AbstractConfig web_cfg = ServletConfigFactory.createConfig(servletCtx);
				cfg = new DualConfig(new AbstractConfig[] {pfc, web_cfg});
			}
		}
		
		String sForwardPrincipal = cfg.getConfigParam("oracle.bi.presentation.soapbridge.ForwardPrincipal");
		// Only "Y", "Yes" or "True" (case ignored) turn forwarding on. For example, "yes" gives
		// true, while "1", "on" or a missing value give false.
		m_bForwardPrincipal = sForwardPrincipal != null && 
		                     ( sForwardPrincipal.equalsIgnoreCase("Y") ||
		                       sForwardPrincipal.equalsIgnoreCase("Yes") ||
		                       sForwardPrincipal.equalsIgnoreCase("True") );

		
		m_SoapTcpBridge = new SoapTcpBridge(cfg);
	}
}
