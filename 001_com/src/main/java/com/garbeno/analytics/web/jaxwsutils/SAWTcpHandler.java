/*
 * JAX-WS client handler that sends each outbound SOAP request through SoapTcpBridge in
 * client-handler mode and puts the bridge's reply into the context in place of the request.
 * Inbound messages and faults pass through unchanged. The bridge is either built from a
 * configuration or passed in by the caller.
 */
package com.garbeno.analytics.web.jaxwsutils;

import com.garbeno.analytics.utils.AbstractConfig;

import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PreDestroy;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public class SAWTcpHandler implements SOAPHandler<SOAPMessageContext> {
    
	public static final String SAWTCP_PORT = "sawport";
	public static final String SAWTCP_HOST = "sawhost";
	
	SoapTcpBridge m_SoapTcpBridge;
	
	public SAWTcpHandler(AbstractConfig baseConfig) throws Exception
	{
		m_SoapTcpBridge = new SoapTcpBridge(baseConfig);
	}

	public SAWTcpHandler(SoapTcpBridge soapTcpBridge)
	{
		m_SoapTcpBridge = soapTcpBridge;
	}
	
	public Set<QName> getHeaders() {		
		return new TreeSet<QName>();
	}

	public boolean handleMessage(SOAPMessageContext context) {
	    // The property is unboxed with no null check, so the runtime must always set the direction
	    // flag.
	    Boolean outboundProperty = (Boolean)context.get (MessageContext.MESSAGE_OUTBOUND_PROPERTY);

	    if (!outboundProperty.booleanValue())
	    	return true;
	    
    	// The fourth argument (optional parameters) is null here, unlike the server-side provider.
    	SOAPMessage rc = m_SoapTcpBridge.handleMessage(context.getMessage(), context, SoapTcpBridge.MODE_CLIENT_HANDLER, null);
    	context.setMessage(rc);
    	
    	// Returning false stops further outbound processing, so JAX-WS hands back the message just
    	// set as the response instead of sending the request.
    	return false;
	}

	public boolean handleFault(SOAPMessageContext context) {
		return true;
	}

	public void close(MessageContext context) {
	}

	/**
	 * Shuts down the bridge even when the second constructor received it from the caller, which
	 * ends any sharing of that bridge.
	 */
	@PreDestroy
    public void shutdown()
    {
    	m_SoapTcpBridge.shutdown();
    }
}
