package com.zalberio.jndi.namedres;

import com.zalberio.jndi.namedres.io.NamedResourceEditRequest;
import com.zalberio.jndi.namedres.io.NamedResourceFetchRequest;
import com.zalberio.jndi.namedres.io.ResourceContextEditRequest;
import com.zalberio.jndi.namedres.io.ResourceContextFetchRequest;
import com.zalberio.xml.XMLPersistence;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Helpers of the named resource protocol.
 */
public class NamedResourcesUtil
{
    /**
     * Creates the request object for a request element, named after its element name, and sets it
     * from the element.
     *
     * @param element a NamedResourceFetchRequest, NamedResourceEditRequest,
     *        ResourceContextFetchRequest or ResourceContextEditRequest element
     * @return the request
     * @throws JDOMException if the element names no known request or does not hold one
     */
    public static XMLPersistence createPersistable( Element element ) throws JDOMException
    {
        String name = element.getName();
        XMLPersistence persistable;

        if ( name.equals( NamedResourceFetchRequest.ELEMENT_NAME ) )
            persistable = new NamedResourceFetchRequest();
        else if ( name.equals( NamedResourceEditRequest.ELEMENT_NAME ) )
            persistable = new NamedResourceEditRequest();
        else if ( name.equals( ResourceContextFetchRequest.ELEMENT_NAME ) )
            persistable = new ResourceContextFetchRequest();
        else if ( name.equals( ResourceContextEditRequest.ELEMENT_NAME ) )
            persistable = new ResourceContextEditRequest();
        else
            throw new JDOMException( "Unknown named resource request: " + name );

        persistable.set( element );
        return persistable;
    }
}
