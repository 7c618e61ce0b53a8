package com.garbeno.analytics.web.jaxwsutils.jaxbsoapobjects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BodyType", propOrder = {
    "any"
})

public class BodyType
{
    /**
     * The body's elements: a JAXB object (or JAXBElement) where the
     * context knows the element, such as a soap:Fault, else a DOM element.
     */
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public List<Object> getAny()
    {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }
}
