package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.LocalNamedResourceManager;
import com.zalberio.xml.XMLPersistence;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A request of the named resource protocol: an element holding the Name of a resource or
 * context and, in edit requests, the Operation to carry out.
 */
public abstract class NamedResourceRequest implements XMLPersistence
{
    /** The element that holds the resource or context name. */
    public static final String NAME = "Name";

    /** The element that holds the operation of an edit request. */
    public static final String OPERATION = "Operation";

    private String m_elementName;

    /** The resource or context name. */
    protected String m_name;

    /** The operation, or null when the request has none. */
    protected String m_operation;

    /**
     * Creates a request written as an element of the given name.
     *
     * @param elementName the request element name
     */
    protected NamedResourceRequest( String elementName )
    {
        m_elementName = elementName;
    }

    /**
     * Carries out the request on a store.
     *
     * @param nrm the store
     * @return the response
     * @throws Exception if the request fails; the caller answers a fault
     */
    public abstract XMLPersistence process( LocalNamedResourceManager nrm ) throws Exception;

    /**
     * @see com.zalberio.xml.XMLPersistence#toXML()
     */
    public Element toXML()
    {
        Element element = new Element( m_elementName );
        if ( m_operation != null )
            element.addContent( new Element( OPERATION ).setText( m_operation ) );
        return element.addContent( new Element( NAME ).setText( m_name ) );
    }

    /**
     * @see com.zalberio.xml.XMLPersistence#set(Element)
     */
    public void set( Element element ) throws JDOMException
    {
        m_name = element.getChildTextTrim( NAME );
        m_operation = element.getChildTextTrim( OPERATION );

        if ( m_name == null )
            throw new JDOMException( m_elementName + " has no " + NAME );
    }
}
