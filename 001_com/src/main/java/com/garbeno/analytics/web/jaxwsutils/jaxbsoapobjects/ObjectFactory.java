/*
 * Registers the Envelope and Fault element names of the SOAP 1.1 envelope namespace with JAXB, so
 * a context built on this package can marshal and unmarshal those root elements.
 */
package com.garbeno.analytics.web.jaxwsutils.jaxbsoapobjects;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * The elements of a SOAP 1.1 envelope that the package maps: Envelope and Fault.
 */
@XmlRegistry
public class ObjectFactory
{
    private final static String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    @XmlElementDecl(namespace = SOAP_ENV_NS, name = "Envelope")
    public JAXBElement<EnvelopeType> createEnvelope(EnvelopeType value)
    {
        // The null scope makes the element global, and the QName must match the @XmlElementDecl
        // above, or the written name differs from the declared one.
        return new JAXBElement<EnvelopeType>(new QName(SOAP_ENV_NS, "Envelope"), EnvelopeType.class, null, value);
    }

    @XmlElementDecl(namespace = SOAP_ENV_NS, name = "Fault")
    public JAXBElement<FaultType> createFault(FaultType value)
    {
        return new JAXBElement<FaultType>(new QName(SOAP_ENV_NS, "Fault"), FaultType.class, null, value);
    }
}
