package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.LocalNamedResourceManager;
import com.zalberio.xml.XMLPersistence;

/**
 * Fetches the resource bound to a name:
 * &lt;NamedResourceFetchRequest&gt;&lt;Name&gt;/layers/cities&lt;/Name&gt;.
 */
public class NamedResourceFetchRequest extends NamedResourceRequest
{
    /** The request element name. */
    public static final String ELEMENT_NAME = "NamedResourceFetchRequest";

    /**
     * Creates an empty request, to be filled by set(Element).
     */
    public NamedResourceFetchRequest()
    {
        super( ELEMENT_NAME );
    }

    /**
     * @see NamedResourceRequest#process(LocalNamedResourceManager)
     */
    public XMLPersistence process( LocalNamedResourceManager nrm ) throws Exception
    {
        return new NamedResourceFetchResponse( m_name, nrm.lookup( m_name ) );
    }
}
