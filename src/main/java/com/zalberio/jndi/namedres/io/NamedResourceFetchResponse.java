package com.zalberio.jndi.namedres.io;

import com.zalberio.xml.XMLPersistence;

import java.util.List;

import org.jdom.Element;

/**
 * Answers a fetch: the Name and the stored element inside a Resource element,
 * &lt;NamedResourceFetchResponse&gt;&lt;Name&gt;...&lt;/Name&gt;&lt;Resource&gt;...&lt;/Resource&gt;.
 */
public class NamedResourceFetchResponse implements XMLPersistence
{
    /** The response element name. */
    private static final String ELEMENT_NAME = "NamedResourceFetchResponse";

    /** The element that holds a resource. */
    public static final String RESOURCE = "Resource";

    private String m_elementName;
    private String m_name;
    private Element m_content;

    /**
     * Creates the answer to a resource fetch.
     *
     * @param name the resource name
     * @param resource the stored element
     */
    public NamedResourceFetchResponse( String name, Element resource )
    {
        this( ELEMENT_NAME, name, new Element( RESOURCE ).addContent( resource ) );
    }

    /**
     * Creates an answer holding a name and one content element.
     *
     * @param elementName the response element name
     * @param name the resource or context name
     * @param content the element written after the name
     */
    protected NamedResourceFetchResponse( String elementName, String name, Element content )
    {
        m_elementName = elementName;
        m_name = name;
        m_content = content;
    }

    /**
     * @see com.zalberio.xml.XMLPersistence#toXML()
     */
    public Element toXML()
    {
        Element element = new Element( m_elementName );
        element.addContent( new Element( NamedResourceRequest.NAME ).setText( m_name ) );
        return element.addContent( (Element) m_content.clone() );
    }

    /**
     * Reads the name and the last child element as the content.
     *
     * @see com.zalberio.xml.XMLPersistence#set(Element)
     */
    public void set( Element element )
    {
        List children = element.getChildren();
        m_elementName = element.getName();
        m_name = element.getChildText( NamedResourceRequest.NAME );
        m_content = (Element) ( (Element) children.get( children.size() - 1 ) ).clone();
    }
}
