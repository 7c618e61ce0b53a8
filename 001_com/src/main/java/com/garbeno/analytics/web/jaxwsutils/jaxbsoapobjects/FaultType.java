/*
 * Holds the children of a SOAP 1.1 Fault as DOM elements. JAXB fills the list through the field on
 * unmarshal. getAny creates the list on first use, so callers never get null, and it returns the
 * field itself, so changes to that list are what gets marshalled.
 */
package com.garbeno.analytics.web.jaxwsutils.jaxbsoapobjects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FaultType", propOrder = {
    "any"
})

public class FaultType
{
    /**
     * The fault's elements (faultcode, faultstring, faultactor, detail) as DOM elements.
     */
    @XmlAnyElement
    protected List<Element> any;

    public List<Element> getAny()
    {
        if (any == null) {
            any = new ArrayList<Element>();
        }
        return this.any;
    }
}
