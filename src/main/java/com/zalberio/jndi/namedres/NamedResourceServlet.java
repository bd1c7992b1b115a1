/*
 * Serves an XML protocol over HTTP for fetching and editing named resources and resource contexts
 * kept under a directory on disk. At start-up, readInitParams picks that directory from an
 * init-param or the context's /resources subdir and builds one LocalNamedResourceManager, refusing
 * to start if neither works. Each POST has its type and version headers checked against the static
 * handler. Capability requests are answered directly. Any other request has its body parsed, its
 * first element turned into a request object, and that request processed against the shared
 * manager. GET returns an HTML status page instead.
 */
package com.zalberio.jndi.namedres;

import com.zalberio.jndi.namedres.io.NamedResourceRequest;
import com.zalberio.mapj.MXJLog;
import com.zalberio.mapj.VersionInfo;
import com.zalberio.util.ServletInfoWriter;
import com.zalberio.xml.XMLPersistence;
import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.ProtocolUtils;
import com.zalberio.xmlprot.RequestVersionHandler;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.mxtj.EnvelopeComposer;
import com.zalberio.xmlprot.mxtj.ServerCapabilitiesResponseComposer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Servlet implementation class NamedResourceServlet
 */
public class NamedResourceServlet extends HttpServlet
{
    private static final String DEFAULT_RESOURCES_DIR = "/resources";

    /**
     * Use this init-param to set the resoucesDir as an alternative to using the "/resources" subdir
     * of the servlet context.
     */
    private static final String RESOURCES_DIR = "resourcesdir";

    private static RequestVersionHandler m_rvh = new RequestVersionHandler( 5 );

    /**
     * Registers each request type doPost will accept, all with the same version argument;
     * isRequestSupported later checks incoming headers against this set.
     */
    static
    {
        m_rvh.addSupportedRequest( ProtocolRequestType.namedResourceEdit, 400 );
        m_rvh.addSupportedRequest( ProtocolRequestType.namedResourceFetch, 400 );
        m_rvh.addSupportedRequest( ProtocolRequestType.resourceContextEdit, 400 );
        m_rvh.addSupportedRequest( ProtocolRequestType.resourceContextFetch, 400 );
        m_rvh.addSupportedRequest( ProtocolRequestType.serverCapabilities, 400 );
    }

    /**
     * Set once during init and only read afterwards; if it ends up null, init throws, so no
     * request sees it null.
     */
    private String m_resourcesDir;
    /**
     * Shared by every request this servlet serves; it is built once in readInitParams and never
     * replaced.
     */
    private LocalNamedResourceManager m_nrm;

    /**
     * Computed once at class load and used to build the manager, log request documents and encode
     * responses.
     */
    private static final String m_xmlEncoding = XMLUtils.getXmlEncoding();

    private static final Log LOG = MXJLog.getLog();

    /**
     * @see javax.servlet.Servlet#init(ServletConfig)
     */
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        readInitParams( config );
    }

    private void readInitParams( ServletConfig config ) throws ServletException
    {
        // An explicit init-param wins and is not checked for existence here; a bad path only shows
        // up if the manager constructor throws IOException.
        m_resourcesDir = config.getInitParameter( RESOURCES_DIR );

        if ( m_resourcesDir == null )
        {
            // The fallback is kept only if the real path resolves and exists on disk; otherwise it
            // is dropped to null and reported as an error below.
            m_resourcesDir = getServletContext().getRealPath( DEFAULT_RESOURCES_DIR );

            // getRealPath returns null when the context is not an expanded directory
            if ( m_resourcesDir != null && !new File( m_resourcesDir ).exists() )
                m_resourcesDir = null;
        }

        LOG.info( "resourcesdir is " + m_resourcesDir );

        String errMessage = null;

        if ( m_resourcesDir != null )
        {
            try
            {
                m_nrm = new LocalNamedResourceManager( "file:///" + m_resourcesDir, m_xmlEncoding );
            }
            catch ( IOException ioe )
            {
                errMessage = "The specified '"+ RESOURCES_DIR +"' (init-param) does not exist: " + m_resourcesDir;
            }
        }
        else
        {
            errMessage = "No '"+ RESOURCES_DIR +"' init-param or "
                + "\""+ DEFAULT_RESOURCES_DIR+"\" subdir of context found.";
        }

        // Throwing from init means the container does not put the servlet into service, so doPost
        // never runs with a null manager.
        if (errMessage != null)
        {
            LOG.debug(errMessage);
            throw new ServletException(errMessage);
        }
        if ( LOG.isDebugEnabled() )
            LOG.debug( "Using resources dir: " + m_resourcesDir );

        if ( LOG.isDebugEnabled() )
            LOG.debug( "(NRS) XML encoding: " + m_xmlEncoding );
    }

    /**
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException,
                                                                         IOException
    {
        // check MI_XMLProtocolRequest and MI_XMLProtocolVersion

        String type = req.getHeader( "MI_XMLProtocolRequest" );
        // Either header may be null; the transaction id is only echoed back in responses.
        String version = req.getHeader( "MI_XMLProtocolVersion" );
        String transid = req.getHeader( "MI_XMLProtocolTransactionId" );

        if ( LOG.isInfoEnabled() )
            LOG.info( "Request type, version, id: " + type + ", " + version + ", " + transid );

        // Only type/version pairs registered in the static block get past here; anything else gets
        // a plain HTTP 400 with no XML body.
        if ( !m_rvh.isRequestSupported( type, version ) )
        {
            if ( LOG.isErrorEnabled() )
                LOG.error( "Invalid or unsupported request type and version: " + type + ", " + version );

            res.sendError( HttpServletResponse.SC_BAD_REQUEST, "Unsupported XML_PROTOCOL_REQUEST: " + type );
            return;
        }

        // Matched case-insensitively, unlike the fetch check below, and answered without reading
        // the request body.
        if ( type.equalsIgnoreCase( "ServerCapabilitiesRequest" ) )
        {
            handleServerCapabilitiesRequest( res, transid );
            return;
        }

        if ( type.equals( "NamedResourceFetchRequest" ) )
        {
            // get "allow_fetch_subcontext" from header
            boolean allowFetchSubcontext = req.getHeader( "allow_fetch_subcontext" ) != null;

            // Set on the shared manager for every fetch request, for the thread that serves it,
            // so concurrent fetches keep their own settings.
            m_nrm.setAllowFetchSubcontext( allowFetchSubcontext );

            if ( LOG.isDebugEnabled() )
                LOG.debug( "allow fetch subcontext?: " + allowFetchSubcontext );
        }

        // Chooses the fault element name: a type such as ResourceContextFetchRequest yields
        // ResourceContextFaultResponse, while a type without "Context" yields
        // NamedResourceFaultResponse.
        boolean isContextRequest = type.indexOf( "Context" ) != -1;

        XMLPersistence persistence = null;

        InputStream in = null;
        boolean error = false;

        try
        {
            in = req.getInputStream();
            SAXBuilder builder = XMLUtils.createSAXBuilder( false );
            Document doc = builder.build( in );

            // Only the first child of the envelope's root is used. A root with no children makes
            // next() throw, which the catch below turns into a fault response.
            NamedResourceRequest request = (NamedResourceRequest) NamedResourcesUtil.createPersistable(
                (Element) doc.getRootElement().getChildren().iterator().next() );

            if ( LOG.isDebugEnabled() )
                LOG.debug( "request envelope: \n" + XMLUtils.outputString( doc, m_xmlEncoding ) );

            // The request object does the real work against the manager and returns what is
            // written back as XML.
            persistence = request.process( m_nrm );
        }
        catch ( Exception e )
        {
            // The flag is passed to outputResponseDoc so the written response is marked as an
            // error.
            error = true;
            LOG.error( "Error processing request.", e );
            persistence = new FaultResponse( isContextRequest ? "ResourceContextFaultResponse" : "NamedResourceFaultResponse",
                                             e.getMessage() );
        }
        finally
        {
            // A failure to close the input is ignored so the response below is still written.
            try
            {
                if ( in != null ) in.close();
            }
            catch ( IOException e )
            {
            }

            // Both success and fault responses are written here, in the finally block; nothing is
            // written only if process returned null.
            if ( persistence != null )
            {
                Element response = persistence.toXML();
                // Every response is wrapped using the namedResourceEdit type, whatever the request
                // type was.
                ProtocolUtils.outputResponseDoc( res,
                                                 EnvelopeComposer.createResponse( ProtocolRequestType.namedResourceEdit,
                                                                                  response ),
                                                 ProtocolRequestType.namedResourceEdit,
                                                 transid,
                                                 m_xmlEncoding, error );
            }
        }
    }

    /**
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException,
                                                                        IOException
    {
        // An IOException while writing the status page is logged rather than passed on to the
        // container.
        try
        {
            returnDebugInfo( req, res );
        }
        catch ( IOException e )
        {
            if ( LOG.isFatalEnabled() )
                LOG.fatal( "Error processing get request", e );
        }
    }

    /**
     * @throws IOException
     */
    private void returnDebugInfo( HttpServletRequest request, HttpServletResponse response )
        throws IOException
    {
        // The page shows version and context details, the resources directory, the init-params and
        // the incoming request headers.
        ServletInfoWriter writer = new ServletInfoWriter( response, "NamedResourceServlet Status" );
        writer.writeCommon( "MapXtreme Java", VersionInfo.getFullVersion(), getServletContext() );

        ServletInfoWriter.HTMLTable table = new ServletInfoWriter.HTMLTable(
            "NamedResourceServlet",
            new String[] { "Name", "Value" },
            new int[] { 200, 500 } );
        table.addRow( new String[] { "Resources Directory", m_resourcesDir } );

        writer.writeTable( table );

        writer.writeInitParams( getServletConfig() );
        writer.writeHeaders( request );
        writer.close();
    }

    /**
     * Static and independent of the manager, so it works from the headers alone; the transaction
     * id is echoed only when the client sent one.
     */
    private static void handleServerCapabilitiesRequest( HttpServletResponse res, String tranId )
    {
        res.setHeader( "MI_XMLProtocolResponse", "ServerCapabilitiesResponse" );
        res.setHeader( "MI_XMLProtocolVersion", ProtocolRequestType.serverCapabilities.getCurrentVersionHeader() );

        if ( tranId != null )
            res.setHeader( "MI_XMLProtocolTransactionId", tranId );

        try
        {
            // Any failure, including an error getting the output stream, is rethrown as a
            // RuntimeException with the original kept as its cause.
            new ServerCapabilitiesResponseComposer( m_xmlEncoding ).toStream(
                res.getOutputStream(), "UTF-8" );
        }
        catch ( Throwable e1 )
        {
            RuntimeException re = new RuntimeException( "Unable to send: ServerCapabilitiesResponse" );
            re.initCause( e1 );
            throw re;
        }
    }
}
