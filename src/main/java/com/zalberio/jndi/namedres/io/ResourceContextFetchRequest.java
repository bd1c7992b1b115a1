package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.LocalNamedResourceManager;
import com.zalberio.xml.XMLPersistence;

/**
 * Lists a context: &lt;ResourceContextFetchRequest&gt;&lt;Name&gt;/layers&lt;/Name&gt;.
 */
public class ResourceContextFetchRequest extends NamedResourceRequest
{
    /** The request element name. */
    public static final String ELEMENT_NAME = "ResourceContextFetchRequest";

    /**
     * Creates an empty request, to be filled by set(Element).
     */
    public ResourceContextFetchRequest()
    {
        super( ELEMENT_NAME );
    }

    /**
     * @see NamedResourceRequest#process(LocalNamedResourceManager)
     */
    public XMLPersistence process( LocalNamedResourceManager nrm ) throws Exception
    {
        return new ResourceContextFetchResponse( m_name, nrm.list( m_name ) );
    }
}
