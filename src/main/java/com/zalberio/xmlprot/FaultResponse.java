package com.zalberio.xmlprot;

import com.zalberio.xml.XMLPersistence;

import org.jdom.Element;

/**
 * A fault answer: an element of the given name holding a Message element,
 * e.g. &lt;NamedResourceFaultResponse&gt;&lt;Message&gt;...&lt;/Message&gt;.
 */
public class FaultResponse implements XMLPersistence
{
    /** The element that holds the message. */
    private static final String MESSAGE = "Message";

    private String m_elementName;
    private String m_message;

    /**
     * Creates a fault answer.
     *
     * @param elementName the name of the fault element
     * @param message the message, or null
     */
    public FaultResponse(String elementName, String message)
    {
        m_elementName = elementName;
        m_message = message;
    }

    /**
     * @see com.zalberio.xml.XMLPersistence#toXML()
     */
    public Element toXML()
    {
        Element message = new Element(MESSAGE);
        if (m_message != null)
        {
            message.setText(m_message);
        }
        return new Element(m_elementName).addContent(message);
    }

    /**
     * @see com.zalberio.xml.XMLPersistence#set(Element)
     */
    public void set(Element element)
    {
        m_elementName = element.getName();
        m_message = element.getChildText(MESSAGE);
    }
}
