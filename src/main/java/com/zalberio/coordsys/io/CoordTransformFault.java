package com.zalberio.coordsys.io;

import com.zalberio.xml.XMLPersistence;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The fault answered for a coordinate transform request that cannot be
 * processed: a CRSTransformFaultResponse holding a Message.
 */
public class CoordTransformFault implements XMLPersistence {
    private static final String CRSTRANSFORMFAULTRESPONSE = "CRSTransformFaultResponse";
    private static final String MESSAGE = "Message";

    private String m_message;

    /**
     * Creates a fault.
     *
     * @param message what went wrong; null is written as an empty message
     */
    public CoordTransformFault(String message) {
        m_message = message == null ? "" : message;
    }

    /* @see com.zalberio.xml.XMLPersistence#toXML()
     */
    public Element toXML() {
        Element fault = new Element(CRSTRANSFORMFAULTRESPONSE);
        fault.addContent(new Element(MESSAGE).addContent(m_message));
        return fault;
    }

    /* @see com.zalberio.xml.XMLPersistence#set(Element)
     */
    public void set(Element element) throws JDOMException {
        String message = element.getChildText(MESSAGE);
        m_message = message == null ? "" : message;
    }
}
