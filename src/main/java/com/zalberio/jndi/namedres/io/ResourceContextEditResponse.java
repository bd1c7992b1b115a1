package com.zalberio.jndi.namedres.io;

/**
 * Answers a done context edit with its Operation and Name,
 * &lt;ResourceContextEditResponse&gt;&lt;Operation&gt;create&lt;/Operation&gt;&lt;Name&gt;...&lt;/Name&gt;.
 */
public class ResourceContextEditResponse extends NamedResourceEditResponse
{
    /** The response element name. */
    private static final String ELEMENT_NAME = "ResourceContextEditResponse";

    /**
     * Creates the answer to a context edit.
     *
     * @param operation the operation done
     * @param name the context name
     */
    public ResourceContextEditResponse( String operation, String name )
    {
        super( ELEMENT_NAME, operation, name );
    }
}
