/*
 * Turns a FaultType, whose any-content holds faultcode, faultstring and detail elements, into a
 * SOAP 1.1 SOAPFault. The detail subtree is rebuilt in the fault's Detail by recursive copying.
 */
package com.garbeno.analytics.web.jaxwsutils;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.web.jaxwsutils.jaxbsoapobjects.FaultType;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapMessageParser {

	private SOAPFactory m_SoapFactory;

	public SoapMessageParser(AbstractConfig baseConfig) throws Exception
	{
		m_SoapFactory = SOAPFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
	}

	
	public SOAPFault getFault(FaultType faultType) throws Exception
	{
		String faultcode = null;
		String faultstring = null;
		Element faultDetail = null;
		
		// Later elements with the same name overwrite earlier ones, so the last faultstring
		// present is the one used.
		for (Element e : faultType.getAny()) {
			if (e.getNodeName().equals("faultcode")) {
				faultcode = e.getTextContent();
			}
			
			if (e.getNodeName().equals("faultstring")) {
				faultstring = e.getTextContent();
			}
			
			if (e.getNodeName().equals("detail")) {
				faultDetail = e;
			}
		}

		// The prefix is dropped: "soap:Server" gives "Server", a bare "Server" stays "Server", and
		// "a:b:c" gives "b".
		String[] faultcode_parts = faultcode.split(":");
		String localcode = null;
		
		
		if (faultcode_parts != null) {
			if (faultcode_parts.length > 1)
				localcode = faultcode_parts[1];
			else if (faultcode_parts.length == 1)
				localcode = faultcode_parts[0];
		}
		
		
		// The local code is always placed in the SOAP 1.1 envelope namespace, whatever namespace
		// its prefix had.
		SOAPFault soapFault = m_SoapFactory.createFault(faultstring, new QName("http://schemas.xmlsoap.org/soap/envelope/", localcode));
		
		NodeList detailNodes = null;
		if (faultDetail != null) {
			detailNodes = faultDetail.getChildNodes();
		}
		
		// A Detail is added whenever a detail element is present, even an empty one. Only element
		// children are copied, so text directly under detail is dropped.
		if (detailNodes != null) {
			Detail detail = soapFault.addDetail();
		
			for (int i = 0; i < detailNodes.getLength(); i++) {
				
				Node node = detailNodes.item(i);
				
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					appendToSoapElement(detail, (Element)node);
				}
			}
		}
		
		return soapFault;
	}

	/**
	 * Copies the element's name, prefix, namespace and attributes, then recurses into child
	 * elements and copies text nodes. Comments, CDATA sections and processing instructions are not
	 * copied.
	 */
	private void appendToSoapElement(SOAPElement parent, Element e) throws Exception
	{
		String localName = e.getLocalName();
		String namespace = e.getNamespaceURI();
		
		SOAPElement el = parent.addChildElement(localName, e.getPrefix(), namespace);
		
        NamedNodeMap attrs = e.getAttributes();
        
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr att = (Attr)attrs.item(i);
            String attr_localName = att.getLocalName();
            String attr_namespace = att.getNamespaceURI();
            // A null prefix becomes "" because the QName constructor rejects a null prefix.
            String attr_prefix = att.getPrefix() == null ? "" : att.getPrefix();
            el.addAttribute(new QName(attr_namespace, attr_localName, attr_prefix), att.getValue());
        }
        
		NodeList detailNodes = e.getChildNodes();
		
		for (int i = 0; i < detailNodes.getLength(); i++) {
			
			Node node = detailNodes.item(i);
			
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				appendToSoapElement(el, (Element)node);
				break;
			case Node.TEXT_NODE:
				el.addTextNode(node.getNodeValue());
				break;
			}
		}
	}
}
