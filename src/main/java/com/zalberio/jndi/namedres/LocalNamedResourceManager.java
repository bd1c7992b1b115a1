package com.zalberio.jndi.namedres;

import com.zalberio.xmlprot.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Keeps named XML resources in a folder of the local file system. A name is a path of parts
 * separated by "/" (a leading "/" is optional): the resource "/layers/cities" is the file
 * "layers/cities.xml" under the folder, and a context is a folder. Files that do not end in
 * ".xml" are no resources and are left out of the listings.
 */
public class LocalNamedResourceManager
{
    /** The ending of the file that holds a resource. */
    private static final String XML_SUFFIX = ".xml";

    /** The element that lists a context. */
    private static final String RESOURCE_CONTEXT = "ResourceContext";

    /** The element that names a resource in a context listing. */
    private static final String RESOURCE_NAME = "ResourceName";

    /** The element that names a sub-context in a context listing. */
    private static final String CONTEXT_NAME = "ContextName";

    private File m_root;
    private String m_encoding;
    /** Whether lookup answers a context, set for each request thread apart. */
    private ThreadLocal m_allowFetchSubcontext = new ThreadLocal();

    /**
     * Creates a manager of the resources under the folder of a file URL.
     *
     * @param providerUrl a file URL of an existing folder, e.g. "file:///srv/resources"
     * @param encoding the encoding the resource files are written in
     * @throws IOException if the URL is not a file URL of an existing folder
     */
    public LocalNamedResourceManager( String providerUrl, String encoding ) throws IOException
    {
        m_root = new File( new URL( providerUrl ).getPath() );
        m_encoding = encoding;

        if ( !m_root.isDirectory() )
            throw new IOException( "Resources folder does not exist: " + m_root );
    }

    /**
     * Sets whether {@link #lookup(String)} answers a context with its listing, instead of failing,
     * for the lookups of the calling thread.
     *
     * @param allow true to allow fetching a context as a resource
     */
    public void setAllowFetchSubcontext( boolean allow )
    {
        m_allowFetchSubcontext.set( Boolean.valueOf( allow ) );
    }

    /**
     * Returns the stored element of a resource. A context is answered with its listing (see
     * {@link #list(String)}) only when fetching sub-contexts is allowed.
     *
     * @param name the resource name, e.g. "/layers/cities"
     * @return the stored element, detached from any document
     * @throws NamingException if nothing is bound to the name, or it is a context that may not be
     *         fetched
     * @throws IOException if the file cannot be read
     * @throws JDOMException if the file is no well-formed XML
     */
    public Element lookup( String name ) throws NamingException, IOException, JDOMException
    {
        File file = resourceFile( name );

        if ( file.isFile() )
            return XMLUtils.createSAXBuilder( false ).build( file ).detachRootElement();

        if ( contextFolder( name ).isDirectory() )
        {
            if ( Boolean.TRUE.equals( m_allowFetchSubcontext.get() ) )
                return list( name );
            throw new NamingException( "Name is a context, not a resource: " + name );
        }
        throw new NameNotFoundException( "Resource not found: " + name );
    }

    /**
     * Binds a resource to a new name in an existing context.
     *
     * @param name the resource name
     * @param resource the element to store
     * @throws NamingException if the name is already bound, or its context does not exist
     * @throws IOException if the file cannot be written
     */
    public void bind( String name, Element resource ) throws NamingException, IOException
    {
        if ( resourceFile( name ).exists() || contextFolder( name ).exists() )
            throw new NameAlreadyBoundException( "Name is already bound: " + name );

        rebind( name, resource );
    }

    /**
     * Binds a resource to a name in an existing context, replacing the resource bound to it.
     *
     * @param name the resource name
     * @param resource the element to store
     * @throws NamingException if the context of the name does not exist
     * @throws IOException if the file cannot be written
     */
    public void rebind( String name, Element resource ) throws NamingException, IOException
    {
        File file = resourceFile( name );

        if ( !file.getParentFile().isDirectory() )
            throw new NameNotFoundException( "Context not found: " + parentName( name ) );

        OutputStream out = new FileOutputStream( file );
        try
        {
            XMLUtils.output( new Document( (Element) resource.clone() ), out, m_encoding );
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Removes the resource bound to a name; nothing happens when none is bound.
     *
     * @param name the resource name
     * @throws NamingException if the name is not valid
     */
    public void unbind( String name ) throws NamingException
    {
        File file = resourceFile( name );

        if ( file.exists() && !file.delete() )
            throw new NamingException( "Unable to unbind: " + name );
    }

    /**
     * Lists a context: a ResourceContext element holding, in name order, a ResourceName element for
     * each resource and a ContextName element for each sub-context.
     *
     * @param name the context name; "" or "/" is the top context
     * @return the listing
     * @throws NamingException if the context does not exist
     */
    public Element list( String name ) throws NamingException
    {
        File folder = contextFolder( name );
        String[] files = folder.list();

        if ( files == null )
            throw new NameNotFoundException( "Context not found: " + name );

        Arrays.sort( files );
        Element listing = new Element( RESOURCE_CONTEXT );

        for ( int i = 0; i < files.length; i++ )
        {
            if ( new File( folder, files[i] ).isDirectory() )
                listing.addContent( new Element( CONTEXT_NAME ).setText( files[i] ) );
            else if ( files[i].endsWith( XML_SUFFIX ) )
                listing.addContent( new Element( RESOURCE_NAME ).setText(
                    files[i].substring( 0, files[i].length() - XML_SUFFIX.length() ) ) );
        }
        return listing;
    }

    /**
     * Creates a new sub-context in an existing context.
     *
     * @param name the name of the new context
     * @throws NamingException if the name is already bound, or its context does not exist
     */
    public void createSubcontext( String name ) throws NamingException
    {
        File folder = contextFolder( name );

        if ( folder.exists() || resourceFile( name ).exists() )
            throw new NameAlreadyBoundException( "Name is already bound: " + name );
        if ( !folder.getParentFile().isDirectory() )
            throw new NameNotFoundException( "Context not found: " + parentName( name ) );
        if ( !folder.mkdir() )
            throw new NamingException( "Unable to create context: " + name );
    }

    /**
     * Removes an empty sub-context; nothing happens when the name is not bound.
     *
     * @param name the context name
     * @throws NamingException if the context is not empty, or the name is bound to a resource
     */
    public void destroySubcontext( String name ) throws NamingException
    {
        File folder = contextFolder( name );

        if ( resourceFile( name ).exists() )
            throw new NotContextException( "Name is a resource, not a context: " + name );
        if ( !folder.exists() )
            return;

        String[] files = folder.list();
        if ( files != null && files.length > 0 )
            throw new ContextNotEmptyException( "Context is not empty: " + name );
        if ( !folder.delete() )
            throw new NamingException( "Unable to destroy context: " + name );
    }

    /**
     * Returns the file of a resource name.
     */
    private File resourceFile( String name ) throws NamingException
    {
        String path = path( name );

        if ( path.length() == 0 )
            throw new InvalidNameException( "Empty resource name" );
        return new File( m_root, path + XML_SUFFIX );
    }

    /**
     * Returns the folder of a context name; the empty name is the top folder.
     */
    private File contextFolder( String name ) throws NamingException
    {
        String path = path( name );
        return path.length() == 0 ? m_root : new File( m_root, path );
    }

    /**
     * Returns a name without its leading and trailing "/", refusing empty, "." and ".." parts so
     * that every name stays inside the folder.
     */
    private static String path( String name ) throws InvalidNameException
    {
        int start = name.startsWith( "/" ) ? 1 : 0;
        int end = name.length() > start && name.endsWith( "/" ) ? name.length() - 1 : name.length();
        String path = name.substring( start, end );

        if ( path.length() > 0 && ( "/" + path + "/" ).matches( ".*/(\\.{0,2})/.*" ) )
            throw new InvalidNameException( "Invalid name: " + name );
        return path;
    }

    /**
     * Returns the name of the context that holds a name.
     */
    private static String parentName( String name )
    {
        int slash = name.lastIndexOf( '/', name.length() - 2 );
        return slash <= 0 ? "/" : name.substring( 0, slash );
    }
}
