/*
 * Builds a dynamic proxy that implements a SOAP port interface and carries out its calls over a
 * SAWSOAPTcpConnector. At construction it reads each interface method's RequestWrapper,
 * ResponseWrapper and WebParam annotations and finds the matching field setters and getters in
 * XmlProxiesRegistry. On each call it fills a fresh request wrapper from the arguments and finds
 * the session ID, which is taken from a sessionId parameter or, for logon calls, from the logon
 * request. It then sends the wrapper with the fixed query string and unwraps a single-field
 * response into the method's return value.
 */
package com.garbeno.analytics.web.jaxwsutils;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jws.WebParam;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

public class SOAPInterfaceProxy implements InvocationHandler {

	SAWSOAPTcpConnector m_connector;
	XmlProxiesRegistry m_xmlRegistry;
	String m_queryString;
	Object m_Proxy;
	/**
	 * Per-method cache built once. paramsSetters holds one entry per method parameter, by index,
	 * with null for OUT parameters.
	 */
	private static class SoapMethodInfo {
		
		/**
		 * -1 means the method has no sessionId parameter.
		 */
		public int 							nSessionIDIndex = -1;
		public XmlProxiesRegistry.FieldSetter[]     paramsSetters;
    	public XmlProxiesRegistry.ClassInfo         inObjInfo;
    	public XmlProxiesRegistry.FieldGetter       returnValueGetter;
    	
    	public Object createRequestObjectInstance() throws Exception
    	{
    		return inObjInfo.createInstance();
    	}
    	
    	/**
    	 * The getter is set only when the response wrapper has exactly one field. Otherwise the
    	 * whole wrapper object is returned to the caller.
    	 */
    	public Object getReturnValue(Object response) throws Exception {
    		
    		if (returnValueGetter == null)
        		return response;
    		
    		return returnValueGetter.getValue(response);
    	}
	}
	
	/**
	 * Keyed by the Method objects of the interface. invoke looks up the Method that Proxy passes
	 * in, and a miss means the call is not an interface method.
	 */
	Map<Method, SoapMethodInfo> m_InterfaceMethodsInfo;
	
	private void loadSoapInterfaceMetadata(Class iface)
	{
    	m_InterfaceMethodsInfo = new HashMap<Method, SoapMethodInfo>();
		
		// Every method must carry both wrapper annotations, and every parameter a WebParam whose
		// name exists in the request wrapper. The lookups below dereference these results without
		// checks.
		for (Method m : iface.getMethods()) {
			SoapMethodInfo mi = new SoapMethodInfo();

			Annotation[][] parameterAnnotations = m.getParameterAnnotations();
			ArrayList<XmlProxiesRegistry.FieldSetter> settersList = new ArrayList<XmlProxiesRegistry.FieldSetter>();
	    	
			RequestWrapper reqWrap = m.getAnnotation(RequestWrapper.class);
    		ResponseWrapper respWrap = m.getAnnotation(ResponseWrapper.class);
    		
    		String inObjClassName = reqWrap.className();
    		String outObjClassName = respWrap.className();
    		
    		XmlProxiesRegistry.ClassInfo inClassInfo = m_xmlRegistry.getClassInfoByClassName(inObjClassName);
    		XmlProxiesRegistry.ClassInfo outClassInfo = m_xmlRegistry.getClassInfoByClassName(outObjClassName);
    	
    		mi.inObjInfo = inClassInfo;

    		// For example, a response wrapper with the single field "return" makes the proxy
    		// return that field's value directly.
    		if (outClassInfo.mapNameToFieldSetter.size() == 1) {
    			mi.returnValueGetter = outClassInfo.mapNameToFieldSetter.entrySet().iterator().next().getValue().getter;
    		}
    		
			for (int i = 0; i < parameterAnnotations.length; i++) {
				Annotation[] annotations = parameterAnnotations[i]; 
				
				WebParam webParam = null; 
				for (Annotation a : annotations) {
					if (a instanceof WebParam) {
						webParam = (WebParam)a;
						break;
					}
				}
				
				// Do not set OUT parameters in the request object
				if (webParam.mode() == WebParam.Mode.OUT) {
					// The null placeholder keeps setter indexes equal to parameter indexes, which
					// the loop in invoke depends on.
					settersList.add(null);
					continue;
				}
				
				String param_name = webParam.name();
				XmlProxiesRegistry.SetterAndGetter paramInfo = inClassInfo.mapNameToFieldSetter.get(param_name);
				settersList.add(paramInfo.setter);
				
				// Matched without regard to case. If several parameters match, the last one is
				// used.
				if (param_name.equalsIgnoreCase("sessionId"))
					mi.nSessionIDIndex = i;
			}

			mi.paramsSetters = settersList.toArray(new XmlProxiesRegistry.FieldSetter[settersList.size()]);

			m_InterfaceMethodsInfo.put(m, mi);
		}
	}
	
	public SOAPInterfaceProxy(SAWSOAPTcpConnector connector, XmlProxiesRegistry xmlRegistry, String sQueryString, Class sawSOAPInterface, ClassLoader classLoader) throws Exception{

		m_connector = connector;
		m_xmlRegistry = xmlRegistry;
		m_queryString = sQueryString;

		loadSoapInterfaceMetadata(sawSOAPInterface);
		
		// The metadata is loaded before the proxy exists, so the first call through it always
		// finds the map filled.
		m_Proxy = Proxy.newProxyInstance(classLoader, new Class<?>[] { sawSOAPInterface }, this);
	}
	
	public Object getSoapInterface()
	{
		return m_Proxy;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		
		SoapMethodInfo met_info = m_InterfaceMethodsInfo.get(method);
		if (met_info == null) // a method of Object, such as toString
			return method.invoke(this, args);
		
		Object requestObject = met_info.createRequestObjectInstance();
		
		String sessionID = null;
		String methodName = method.getName();
		
		if (met_info.nSessionIDIndex >= 0) {
			
			Object sessionid_obj = args[met_info.nSessionIDIndex];
			
			// A null argument casts to a null String without error. A collection argument falls to
			// the catch and gives its first element, or null if the collection is empty.
			try {
				sessionID = (String) sessionid_obj;
			}
			catch (ClassCastException ex) {
				// the session ID may come wrapped in a collection
				Iterator it = ((Collection)sessionid_obj).iterator();
				if (it.hasNext())
					sessionID = (String)it.next();
			}
		}
		
		DirectSoapCaller.SoapMethodCallOptions soapCallOptions = null;
		
		// For logon or impersonation requests without a session ID, take the session ID
		// from the request object, or route by its ForceServerID logon parameter
    	if (sessionID == null) {
    		if (methodName.equals("logonex") || 
    				methodName.equals("impersonateex")) {
    			// The last argument is taken to be the logon request. Its getSessionID,
    			// getLogonParams, getName and getValue methods are found by reflection at call
    			// time.
    			Object logonRequest = args[args.length-1];
    			if (logonRequest != null) {
    				
    				Class class_of_request = logonRequest.getClass();
    				sessionID = (String)class_of_request.getMethod("getSessionID").invoke(logonRequest);
    				if (sessionID == null)
    				{    	    		  
    					List props = (List)class_of_request.getMethod("getLogonParams").invoke(logonRequest);
    					if (props != null)
    					{
    						Method forceServerIDNameMethod = null;
    						Method forceServerIDValueMethod = null;
    						for(Object prop : props)
    						{
    							if (prop == null)
        	    					continue;
        	    			
    							// Both accessor methods are looked up from the first non-null
    							// parameter's class and reused, so all parameters must share that
    							// class.
    							if (forceServerIDNameMethod == null)
    								forceServerIDNameMethod = prop.getClass().getMethod("getName");
    							
        	    				String name = (String)forceServerIDNameMethod.invoke(prop);
        	    				if (name.equals("ForceServerID"))
        		    			{
        	    					if (forceServerIDValueMethod == null)
        	    						forceServerIDValueMethod = prop.getClass().getMethod("getValue");
        	    					
        	    					String value = (String)forceServerIDValueMethod.invoke(prop);
        		    				// Options are created only when a ForceServerID parameter is
        		    				// found. In every other case the connector receives null
        		    				// options.
        		    				soapCallOptions = new DirectSoapCaller.SoapMethodCallOptions();
        		    				soapCallOptions.forceConnectionToServerID = value;
        		    				break;
        		    			}
    						}
	    				}
    				}
    			}
    		}
    	}

		// args is null for methods with no parameters. OUT parameters have null setters and are
		// left out of the request.
		for (int i = 0; args != null && i < args.length; i++) {
			Object entry = args[i];
			if (met_info.paramsSetters[i] != null)
				met_info.paramsSetters[i].setValue(requestObject, entry);
		}
		
		Object response = m_connector.invokeSoapMethod(requestObject, m_queryString, soapCallOptions, sessionID);
		
		return met_info.getReturnValue(response);
	}
	
	/**
	 * Delegates server choice to the connector's TCP handler and takes no part in the call path
	 * above.
	 */
	public String pickServer()
	{
		return  m_connector.getTcpHandler().pickServer();
	}

}
