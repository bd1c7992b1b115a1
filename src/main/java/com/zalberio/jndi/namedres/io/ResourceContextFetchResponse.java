package com.zalberio.jndi.namedres.io;

import org.jdom.Element;

/**
 * Answers a context listing: the Name and the listing,
 * &lt;ResourceContextFetchResponse&gt;&lt;Name&gt;...&lt;/Name&gt;&lt;ResourceContext&gt;
 * &lt;ResourceName&gt;...&lt;/ResourceName&gt;&lt;ContextName&gt;...&lt;/ContextName&gt;...
 */
public class ResourceContextFetchResponse extends NamedResourceFetchResponse
{
    /** The response element name. */
    private static final String ELEMENT_NAME = "ResourceContextFetchResponse";

    /**
     * Creates the answer to a context listing.
     *
     * @param name the context name
     * @param listing the ResourceContext element of the store
     */
    public ResourceContextFetchResponse( String name, Element listing )
    {
        super( ELEMENT_NAME, name, listing );
    }
}
