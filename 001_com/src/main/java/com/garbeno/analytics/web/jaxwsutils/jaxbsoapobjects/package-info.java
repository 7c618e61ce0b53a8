/**
 * Binds the JAXB types in this package to the SOAP 1.1 envelope namespace, with elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://schemas.xmlsoap.org/soap/envelope/", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garbeno.analytics.web.jaxwsutils.jaxbsoapobjects;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
