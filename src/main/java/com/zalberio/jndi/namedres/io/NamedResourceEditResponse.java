package com.zalberio.jndi.namedres.io;

import com.zalberio.xml.XMLPersistence;

import org.jdom.Element;

/**
 * Answers a done edit with its Operation and Name,
 * &lt;NamedResourceEditResponse&gt;&lt;Operation&gt;bind&lt;/Operation&gt;&lt;Name&gt;...&lt;/Name&gt;.
 */
public class NamedResourceEditResponse implements XMLPersistence
{
    /** The response element name. */
    private static final String ELEMENT_NAME = "NamedResourceEditResponse";

    private String m_elementName;
    private String m_operation;
    private String m_name;

    /**
     * Creates the answer to a resource edit.
     *
     * @param operation the operation done
     * @param name the resource name
     */
    public NamedResourceEditResponse( String operation, String name )
    {
        this( ELEMENT_NAME, operation, name );
    }

    /**
     * Creates the answer to an edit.
     *
     * @param elementName the response element name
     * @param operation the operation done
     * @param name the resource or context name
     */
    protected NamedResourceEditResponse( String elementName, String operation, String name )
    {
        m_elementName = elementName;
        m_operation = operation;
        m_name = name;
    }

    /**
     * @see com.zalberio.xml.XMLPersistence#toXML()
     */
    public Element toXML()
    {
        Element element = new Element( m_elementName );
        element.addContent( new Element( NamedResourceRequest.OPERATION ).setText( m_operation ) );
        return element.addContent( new Element( NamedResourceRequest.NAME ).setText( m_name ) );
    }

    /**
     * @see com.zalberio.xml.XMLPersistence#set(Element)
     */
    public void set( Element element )
    {
        m_elementName = element.getName();
        m_operation = element.getChildText( NamedResourceRequest.OPERATION );
        m_name = element.getChildText( NamedResourceRequest.NAME );
    }
}
