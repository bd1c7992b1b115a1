package com.zalberio.xml;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * An object that is written to and read from an XML element.
 */
public interface XMLPersistence
{
    /**
     * Returns the object as an XML element.
     *
     * @return the element
     */
    Element toXML();

    /**
     * Sets the object from an XML element.
     *
     * @param element the element to read
     * @throws JDOMException if the element does not describe the object
     */
    void set(Element element) throws JDOMException;
}
