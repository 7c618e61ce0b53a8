package com.garbeno.analytics.web.jaxwsutils.jaxbsoapobjects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds the protected field directly, so JAXB needs no getter or setter to read or
 * write Body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnvelopeType", propOrder = {
    "body"
})

public class EnvelopeType
{
    // Body is a required child element of the envelope.
    @XmlElement(name = "Body", required = true)
    protected BodyType body;

    /**
     * Gets the value of the body property.
     *
     * @return possible object is
     *         {@link BodyType }
     *
     */
    public BodyType getBody()
    {
        return body;
    }

    /**
     * Sets the value of the body property.
     *
     * @param value allowed object is
     *              {@link BodyType }
     *
     */
    public void setBody(BodyType value)
    {
        this.body = value;
    }
}
