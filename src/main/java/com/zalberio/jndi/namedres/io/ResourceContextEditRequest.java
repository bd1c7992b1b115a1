package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.LocalNamedResourceManager;
import com.zalberio.xml.XMLPersistence;

import org.jdom.JDOMException;

/**
 * Creates or destroys a sub-context:
 * &lt;ResourceContextEditRequest&gt;&lt;Operation&gt;create&lt;/Operation&gt;&lt;Name&gt;/layers&lt;/Name&gt;.
 */
public class ResourceContextEditRequest extends NamedResourceRequest
{
    /** The request element name. */
    public static final String ELEMENT_NAME = "ResourceContextEditRequest";

    /** The operation that creates a sub-context. */
    private static final String CREATE = "create";

    /** The operation that destroys an empty sub-context. */
    private static final String DESTROY = "destroy";

    /**
     * Creates an empty request, to be filled by set(Element).
     */
    public ResourceContextEditRequest()
    {
        super( ELEMENT_NAME );
    }

    /**
     * @see NamedResourceRequest#process(LocalNamedResourceManager)
     */
    public XMLPersistence process( LocalNamedResourceManager nrm ) throws Exception
    {
        if ( CREATE.equals( m_operation ) )
            nrm.createSubcontext( m_name );
        else if ( DESTROY.equals( m_operation ) )
            nrm.destroySubcontext( m_name );
        else
            throw new JDOMException( "Unknown " + OPERATION + ": " + m_operation );

        return new ResourceContextEditResponse( m_operation, m_name );
    }
}
