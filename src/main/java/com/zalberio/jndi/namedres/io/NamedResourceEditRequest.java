package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.LocalNamedResourceManager;
import com.zalberio.xml.XMLPersistence;

import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Binds, rebinds or unbinds a resource:
 * &lt;NamedResourceEditRequest&gt;&lt;Operation&gt;bind&lt;/Operation&gt;&lt;Name&gt;/layers/cities&lt;/Name&gt;
 * &lt;Resource&gt;<i>the element to store</i>&lt;/Resource&gt;. Unbind needs no Resource.
 */
public class NamedResourceEditRequest extends NamedResourceRequest
{
    /** The request element name. */
    public static final String ELEMENT_NAME = "NamedResourceEditRequest";

    /** The operation that binds a new name. */
    private static final String BIND = "bind";

    /** The operation that binds a name, replacing what is bound to it. */
    private static final String REBIND = "rebind";

    /** The operation that removes a resource. */
    private static final String UNBIND = "unbind";

    private Element m_resource;

    /**
     * Creates an empty request, to be filled by set(Element).
     */
    public NamedResourceEditRequest()
    {
        super( ELEMENT_NAME );
    }

    /**
     * @see NamedResourceRequest#process(LocalNamedResourceManager)
     */
    public XMLPersistence process( LocalNamedResourceManager nrm ) throws Exception
    {
        if ( UNBIND.equals( m_operation ) )
            nrm.unbind( m_name );
        else if ( m_resource == null )
            throw new JDOMException( "No " + NamedResourceFetchResponse.RESOURCE + " to bind to " + m_name );
        else if ( BIND.equals( m_operation ) )
            nrm.bind( m_name, m_resource );
        else if ( REBIND.equals( m_operation ) )
            nrm.rebind( m_name, m_resource );
        else
            throw new JDOMException( "Unknown " + OPERATION + ": " + m_operation );

        return new NamedResourceEditResponse( m_operation, m_name );
    }

    /**
     * @see com.zalberio.xml.XMLPersistence#toXML()
     */
    public Element toXML()
    {
        Element element = super.toXML();
        if ( m_resource != null )
            element.addContent( new Element( NamedResourceFetchResponse.RESOURCE ).addContent(
                (Element) m_resource.clone() ) );
        return element;
    }

    /**
     * Reads the name, the operation and the first element inside Resource.
     *
     * @see com.zalberio.xml.XMLPersistence#set(Element)
     */
    public void set( Element element ) throws JDOMException
    {
        super.set( element );
        Element holder = element.getChild( NamedResourceFetchResponse.RESOURCE );
        List children = holder == null ? null : holder.getChildren();
        m_resource = children == null || children.isEmpty() ? null : (Element) children.get( 0 );
    }
}
