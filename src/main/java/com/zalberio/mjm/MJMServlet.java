package com.zalberio.mjm;

import com.zalberio.mapj.MXJLog;
import com.zalberio.mapj.VersionInfo;
import com.zalberio.mjm.io.ContainerInfoRequest;
import com.zalberio.mjm.io.ContainerInfoResponse;
import com.zalberio.mjm.io.FetchServiceRequest;
import com.zalberio.mjm.io.FetchServiceResponse;
import com.zalberio.mjm.io.FetchTagLibrariesRequest;
import com.zalberio.mjm.io.FetchTagLibrariesResponse;
import com.zalberio.mjm.io.MJMConfigFile;
import com.zalberio.mjm.io.MJMDataIO;
import com.zalberio.mjm.io.MJMRequest;
import com.zalberio.mjm.io.MJMResponse;
import com.zalberio.mjm.io.MapPreferencesRequest;
import com.zalberio.mjm.io.MapPreferencesResponse;
import com.zalberio.mjm.io.RecentMapsRequest;
import com.zalberio.mjm.io.RecentMapsResponse;
import com.zalberio.mjm.io.SaveFileRequest;
import com.zalberio.mjm.io.ServerInfoRequest;
import com.zalberio.mjm.io.ServerInfoResponse;
import com.zalberio.mjm.io.ServerSideExtras;
import com.zalberio.mjm.io.UIPreferencesRequest;
import com.zalberio.mjm.io.UIPreferencesResponse;
import com.zalberio.mjm.util.MICustomTagLibrary;
import com.zalberio.mjm.util.MJMFileFilter;
import com.zalberio.mjm.util.ThirdPartyCustomTagLibrary;
import com.zalberio.util.ServletInfoWriter;
import com.zalberio.xml.XMLWriter;
import com.zalberio.xmlprot.XMLUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * This servlet is the main entry point for the MapInfo Java Manager in a
 * MapXtreme installation.  
 */
public class MJMServlet extends HttpServlet
{
    // the version of the MJM protocol is currently a simple integer for
    // use in the "request-version" of the request header.
    protected static final int VERSION          = 100;
    private static final String LOGGER_PREFIX   = "(MJM) ";
    private static final String CONFIG_FILE     = "manager.xml";
    private static final String CLIENT_DIR      = "client";
    private static final String SERVICES_CLASS  =
        "com.zalberio.mjm.MJMServiceType";
    private static final String MAPXTREME_SERVICE   = "mapxtreme";
    private static final String NAMEDRES_SERVICE    = "named_resource";
    private static final String NAMEDRES_SERVLET    = "namedresource";
        
    private static final String m_xmlEncoding   = XMLUtils.getXmlEncoding();
    private List m_tagLibraries             = new ArrayList();
    private int m_availableServices;
    private Hashtable m_servicesTable;      // possible null value
    private String m_archiveValue;          // possible null value
    private String m_requestURL;            // possible null value
    
    // this Hashtable acts as a cache for use when applicable.  Some
    // client requests should always make a request back to the server
    // and bypass this cache.
    // Keys are implementations of MJMRequest, and values are implementations
    // of MJMResponse.
    private Hashtable m_responseCache       = new Hashtable();
    private MJMConfigFile m_configFile      = null;
    private Date m_startupDate;               // date when the server started up

    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        ServletContext context = config.getServletContext();
        
        readInitParams(config);
        readMITagLibs(context);
        readConfigFile(context);
        updateCache(context);
        buildArchiveValue(context);
        m_startupDate = new Date();
    }
    
    /**
     * Reads the servlet init parameters and stores the ones it can identify.
     *
     * @param config  the ServletConfig to get init parameters from
     */
    private void readInitParams(ServletConfig config)
    {
        readServices(config);
    }
    
    /**
     * Reads all the "services" init parameters.  Each init parameter is
     * named after a service type field (in lower case) defined in
     * com.zalberio.mjm.MJMServiceType, and its value is the URL of the
     * service.
     */
    private void readServices(ServletConfig config)
    {
        m_servicesTable = new Hashtable();
        m_availableServices = MJMServiceType.MAPXTREME
            | MJMServiceType.NAMED_RESOURCE;
        
        // loop through all the services types and check if any
        // matching init params are defined:
        try
        {
            Field[] serviceTypes =
                Class.forName(SERVICES_CLASS).getDeclaredFields();
            Field serviceField;

            for (int i = 0; i < serviceTypes.length; i++)
            {
                serviceField = serviceTypes[i];
                int serviceType = serviceField.getInt(null);
                if (serviceType > 0 &&
                    serviceType < 64)
                {
                    String serviceName = serviceField.getName().toLowerCase();
                    String serviceURL = config.getInitParameter(serviceName);
                    if (serviceURL != null)
                    {
                        addService(serviceType, serviceName, serviceURL);
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (MXJLog.getLog().isFatalEnabled())
            {
                MXJLog.getLog().fatal(
                    LOGGER_PREFIX + "Error reading services", e);
            }
        }
    }
    
    /**
     * Adds a new MJMService to this object, and to internal structures
     * for future reference.
     *
     * @param serviceType  the MJMServiceType representing this service
     * @param serviceName  the name of the service, also used as the name
     *                     of its directory below the client directory
     * @param serviceURL   the URL of the service
     */
    private void addService(int serviceType, String serviceName,
                            String serviceURL)
    {
        File[] clientFiles = null;
        File tld = null;
        File clientDir =
            new File(getServletContext().getRealPath("/" + CLIENT_DIR),
                     serviceName);
        if (clientDir.exists())
        {
            clientFiles = clientDir.listFiles(
                new MJMFileFilter(new String[] {"jar", "zip"}, null, false));
            File[] tlds = clientDir.listFiles(
                new MJMFileFilter(new String[] {"tld"}, null, false));
            if (tlds.length != 0)
            {
                tld = tlds[0];
            }
        }
        MJMService newService = new MJMService(serviceType, serviceURL,
            clientFiles, tld);
        
        m_responseCache.put(new FetchServiceRequest(serviceType),
            new FetchServiceResponse(newService));
        
        m_servicesTable.put(new Integer(serviceType), newService);
        m_availableServices |= serviceType;
        if (MXJLog.getLog().isDebugEnabled())
        {
            MXJLog.getLog().debug(LOGGER_PREFIX + "Added service '" +
                serviceName + "' - URL: '" + serviceURL + "'");
        }
    }
    
    /**
     * Reads all the custom tag libraries in the "client" directory, the
     * "client/mapxtreme" directory, and those of all the services.
     *
     * @param context  the Servlet's ServletContext
     */
    private void readMITagLibs(ServletContext context)
    {
        // first look through all the tld files in the client directory:
        File clientDir = new File(context.getRealPath("/" + CLIENT_DIR));
        File[] clientTldFiles = clientDir.listFiles(
            new MJMFileFilter(new String[] {"tld"}, null, false));
        int i;
        for (i = 0; i < clientTldFiles.length; i++)
        {
            try
            {
                MICustomTagLibrary tagLib =
                    new MICustomTagLibrary(clientTldFiles[i]);
                m_tagLibraries.add(tagLib);
                if (MXJLog.getLog().isDebugEnabled())
                {
                    MXJLog.getLog().debug(LOGGER_PREFIX +
                        "Added 'root' tag lib: " + tagLib.getFilePath());
                }
            }
            catch (Exception e)
            {
                if (MXJLog.getLog().isFatalEnabled())
                {
                    MXJLog.getLog().fatal(
                        LOGGER_PREFIX +
                        "Error reading MapInfo custom tag libraries", e);
                }
            }
        }
        
        // now look through all the tld files in the mapxtreme client directory:
        File thisDir = new File(context.getRealPath("/" + CLIENT_DIR +
            '/' + MAPXTREME_SERVICE));
        File[] thisDirTldFiles = thisDir.listFiles(
            new MJMFileFilter(new String[] {"tld"}, null, false));
        for (i = 0; i < thisDirTldFiles.length; i++)
        {
            try
            {
                MICustomTagLibrary tagLib =
                    new MICustomTagLibrary(thisDirTldFiles[i]);
                m_tagLibraries.add(tagLib);
                if (MXJLog.getLog().isDebugEnabled())
                {
                    MXJLog.getLog().debug(
                        LOGGER_PREFIX + "Added 'mapxtreme' tag lib: " +
                        tagLib.getFilePath());
                }
            }
            catch (Exception e)
            {
                if (MXJLog.getLog().isFatalEnabled())
                {
                    MXJLog.getLog().fatal(
                        LOGGER_PREFIX +
                        "Error reading MapInfo custom tag libraries", e);
                }
            }
        }
        
        // now look through the tld files of all the services:
        Iterator iter = m_servicesTable.values().iterator();
        MJMService nextService;
        while (iter.hasNext())
        {
            try
            {
                nextService = (MJMService) iter.next();
                if (nextService.getTLD() != null)
                {
                    MICustomTagLibrary tagLib =
                        new MICustomTagLibrary(nextService.getTLD());
                    m_tagLibraries.add(tagLib);
                    if (MXJLog.getLog().isDebugEnabled())
                    {
                        MXJLog.getLog().debug(
                            LOGGER_PREFIX + "Added 'service' tag lib: " +
                            tagLib.getFilePath());
                    }
                }
            }
            catch (Exception e)
            {
                if (MXJLog.getLog().isFatalEnabled())
                {
                    MXJLog.getLog().fatal(
                        LOGGER_PREFIX +
                        "Error reading MapInfo service tag libraries", e);
                }
            }
        }
    }
    
    /**
     * Reads the manager.xml file and adds appropriate configuration/customized
     * data to internal structures.
     *
     * @param context  the Servlet's ServletContext
     */
    private void readConfigFile(ServletContext context)
    {
        InputStream configIS = null;
        try
        {
            m_configFile = new MJMConfigFile(m_responseCache);
            configIS = context.getResourceAsStream("/WEB-INF/" + CONFIG_FILE);
            Element configRoot = m_configFile.readConfigFile(configIS);
            readThirdPartyTagLibs(configRoot,context);
        }
        finally
        {
            if (configIS != null)
            {
                try
                {
                    configIS.close();
                    configIS = null;
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }
    
    private void readThirdPartyTagLibs(Element configRoot, ServletContext context)
    {
        List tagLibraries = configRoot.getChildren("taglib");
        Iterator iter = tagLibraries.iterator();
        while (iter.hasNext())
        {
            Element nextTagLib = (Element) iter.next();
            String uri = nextTagLib.getAttributeValue("uri");
            File realPath = new File(context.getRealPath(uri));
            try
            {
                ThirdPartyCustomTagLibrary tagLib =
                    new ThirdPartyCustomTagLibrary(realPath, nextTagLib,
                                                   m_availableServices);
                m_tagLibraries.add(tagLib);
                if (MXJLog.getLog().isDebugEnabled())
                {
                    MXJLog.getLog().debug(LOGGER_PREFIX +
                        "Added 'third-party' tag lib: " + realPath);
                }
            }
            catch (Exception e)
            {
                if (MXJLog.getLog().isFatalEnabled())
                {
                    MXJLog.getLog().fatal(
                        LOGGER_PREFIX +
                        "Error reading third-party custom tag library: " +
                        realPath.getPath(), e);
                }
            }
        }
    }
    
    /**
     * Updates the cache with key data which is used to respond to client
     * requests.
     *
     * @param context  the Servlet's ServletContext
     */
    private void updateCache(ServletContext context)
    {
        // put a new ServerInfo object in the cache:
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osArch = System.getProperty("os.arch");
        char osFileSeparator = File.separatorChar;
        String javaRoot = System.getProperty("java.home");
        String javaVersion = System.getProperty("java.version");
        String javaVendor = System.getProperty("java.vendor");
        Locale defaultLocale = Locale.getDefault();
        m_responseCache.put(new ServerInfoRequest(), new ServerInfoResponse(
            osName, osVersion, osArch, osFileSeparator, javaRoot,
            javaVersion, javaVendor, defaultLocale, m_xmlEncoding));
        
        // put a new ServletContainer object in the cache:
        String servletVersion = new StringBuffer().
            append(context.getMajorVersion()).append('.').
            append(context.getMinorVersion()).toString();
        String serverInfo = context.getServerInfo();
        String contextRoot = context.getRealPath("/");
        String serverRoot = new File(contextRoot).getParent();
        SaveFileRequest.setRootDirectory(new File(serverRoot));
        m_responseCache.put(new ContainerInfoRequest(),
            new ContainerInfoResponse(servletVersion, serverInfo,
                serverRoot, contextRoot));
        
        // put a new FetchTagLibraries object in the cache:
        m_responseCache.put(new FetchTagLibrariesRequest(),
            new FetchTagLibrariesResponse(m_tagLibraries));
    }
    
    /**
     * Builds a String used for the "archive" parameter in the client.
     */
    private void buildArchiveValue(ServletContext context)
    {
        StringBuffer archiveValue = new StringBuffer();
        boolean hasEntries = false;
        File clientDir = new File(context.getRealPath("/" + CLIENT_DIR));
        File[] rootFiles = clientDir.listFiles(
            new MJMFileFilter(new String[] {"jar", "zip"}, null));
        
        // first add all the files in this directory and accumulate all the
        // subdirectories within:
        List subDirectories = new ArrayList();
        int i;
        File nextFile;
        for (i = 0; i < rootFiles.length; i++)
        {
            nextFile = rootFiles[i];
            if (nextFile.isDirectory())
            {
                subDirectories.add(nextFile);
            }
            else
            {
                if (hasEntries)
                {
                    archiveValue.append(',');
                }
                archiveValue.append(
                    new StringBuffer().append(CLIENT_DIR).
                        append('/').append(nextFile.getName()));
                hasEntries = true;
            }
        }
        
        // now check out all the files in the sub directories:
        Iterator iter = subDirectories.iterator();
        MJMFileFilter fileFilter =
            new MJMFileFilter(new String[] {"jar", "zip"}, null, false);
        File nextDir;
        while (iter.hasNext())
        {
            nextDir = (File) iter.next();
            File[] nextDirFiles =
                nextDir.listFiles(fileFilter);
            for (i = 0; i < nextDirFiles.length; i++)
            {
                nextFile = nextDirFiles[i];
                if (hasEntries)
                {
                    archiveValue.append(',');
                }
                archiveValue.append(
                    new StringBuffer().append(CLIENT_DIR).append('/').
                    append(nextDir.getName()).append('/').
                    append(nextFile.getName()));
                hasEntries = true;
            }
        }
        
        if (hasEntries)
        {
            m_archiveValue = archiveValue.toString();
            if (MXJLog.getLog().isDebugEnabled())
            {
                MXJLog.getLog().debug(LOGGER_PREFIX +
                    "built ARCHIVE value: " + m_archiveValue);
            }
        }
    }
    
    public void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        if (m_requestURL == null) {
            // the address and port the request came in on, not its Host header
            m_requestURL = new URL(req.getScheme(), req.getLocalAddr(),
                    req.getLocalPort(), req.getRequestURI()).toString();
            if (m_servicesTable.get(new Integer(MJMServiceType.MAPXTREME)) == null) {
                addService(MJMServiceType.MAPXTREME, MAPXTREME_SERVICE,
                        getServiceURL(MAPXTREME_SERVICE));
            }
            if (m_servicesTable.get(new Integer(MJMServiceType.NAMED_RESOURCE)) == null) {
                addService(MJMServiceType.NAMED_RESOURCE,
                        NAMEDRES_SERVICE,
                        getServiceURL(NAMEDRES_SERVLET));
            }
        }
        super.service(req, res);
    }
    
    /**
     * Builds the URL to the specified servlet from <code>m_requestURL</code>,
     * keeping the part before this servlet's name and appending the
     * given servlet name.
     * @return the URL of the named service according to the servlet container
    */
    private String getServiceURL(String servletName) {
        return new StringBuffer().append(m_requestURL.substring(
                0, m_requestURL.indexOf(getServletConfig().getServletName())))
                .append(servletName).toString();  
    }

    /**
     * Displays basic information about the MapInfo Java Manager
     * in a web browser.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        PrintWriter writer = null;
        try
        {
            response.setContentType("text/html;charset=UTF-8");
            writer = response.getWriter();
            
            if ((request.getParameter("debug") == null &&
                request.getParameter("status") == null))
            {
                returnClientUI(writer, XMLWriter.processXMLReservedChar(
                    request.getRequestURL().toString()));
            }
            else
            {
                returnDebugInfo(request, response);
            }
        }
        catch (IOException e)
        {
            if (MXJLog.getLog().isFatalEnabled())
            {
                MXJLog.getLog().fatal(LOGGER_PREFIX + "Error reading " + CONFIG_FILE, e);
            }
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
                writer = null;
            }
        }
    }
    
    /**
     * Returns the client UI.
     *
     * @param writer      the PrintWriter used to write the response to
     * @param requestURL  the URL of this request, escaped for HTML
     */
    private void returnClientUI(PrintWriter writer, String requestURL)
    {
        boolean hasArchive = (m_archiveValue != null);
        writer.println("<HTML>");
        writer.println("<HEAD>");
        writer.println("<TITLE>MapXtreme Java Manager Client</TITLE>");
        writer.println("</HEAD>");
        writer.println("<BODY>");
        writer.println("<H2>MapXtreme Java Manager Client</H2>");
        writer.println(
            "<OBJECT classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\"");
        writer.println("WIDTH = 640  HEIGHT = 480");
        writer.println(
            "codebase=\"http://java.sun.com/update/1.5.0/" +
            "jinstall-1_5_0-windows-i586.cab#Version=1,5,0,0\">");
        writer.println(
            "<PARAM NAME = CODE " +
            "VALUE = \"com/zalberio/mjm/client/MJMClient.class\" >");
        if (hasArchive)
        {
            writer.println("<PARAM NAME=archive VALUE=\"" + m_archiveValue +
                "\">");
        }
        writer.println("<PARAM name=\"type\" value=" +
            "\"application/x-java-applet;jpi-version=1.5.0\">");
        writer.println("<PARAM NAME=ems VALUE=\"" + requestURL + "\">");
        writer.println("<COMMENT>");
        writer.println(
            "<EMBED type=\"application/x-java-applet;jpi-version=1.5.0\"");
        writer.println("CODE = \"com/zalberio/mjm/client/MJMClient.class\"");
        writer.println("WIDTH = 640 HEIGHT = 480");
        if (hasArchive)
        {
            writer.println("archive=\"" + m_archiveValue + "\"");
        }
        writer.println("ems = \"" + requestURL + "\"");
        writer.println("pluginspage=" +
            "\"http://java.sun.com/j2se/1.5.0/download.html\">");
        writer.println("<NOEMBED></COMMENT>");
        writer.println("alt=\"Your browser understands the &lt;APPLET&gt;" +
            " tag but isn't running the applet, for some reason.\"");
        writer.println("</NOEMBED></EMBED>"); 
        writer.println("</OBJECT>");
        writer.println("</BODY>");
        writer.println("</HTML>");
    }
    
    /**
     * Returns debug information about this servlet container.
     *
     * @param request   the HttpServletRequest for this request
     * @param response  the HttpServletResponse to write to
     *
     * @throws IOException if an error occurs writing debug
     *  information into the response
     */
    private void returnDebugInfo(HttpServletRequest request,
                                 HttpServletResponse response)
        throws IOException
    {
        ServletInfoWriter writer = new ServletInfoWriter(response,
            "MapXtreme Java Manager Servlet Status");
        writer.writeCommon("MapXtreme Java", VersionInfo.getFullVersion(),
            getServletContext(), m_startupDate);
        writer.writeInitParams(getServletConfig());
        writer.writeHeaders(request);
        writer.close();
    }

    /**
     * This is the implementation of the primary servlet method which
     * was specified in the protocol.  It uses the data passed in from
     * the remote client to serve the appropriate data back to the client.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        boolean debugEnabled = MXJLog.getLog().isDebugEnabled();
        int requestVersion = request.getIntHeader("request-version");
        if (debugEnabled)
        {
            MXJLog.getLog().debug(LOGGER_PREFIX + "client version: " +
                                  requestVersion);
        }
        
        if (requestVersion <= VERSION)
        {
            String requestType = request.getHeader("request-type");
            if (debugEnabled)
            {
                MXJLog.getLog().debug(LOGGER_PREFIX + "request type: " +
                                      requestType);
            }
            
            int responseCaching = request.getIntHeader("request-caching");
            if (debugEnabled)
            {
                MXJLog.getLog().debug(LOGGER_PREFIX + "response caching: " +
                                      responseCaching);
            }
            MJMResponse mjmResponse = null;
            
            DataInputStream dataRequest = null;
            try
            {
                // instantiate a request of the proper type, accepting only
                // MJMRequest implementations:
                Class requestClass = Class.forName(requestType, false,
                    MJMServlet.class.getClassLoader());
                if (!MJMRequest.class.isAssignableFrom(requestClass))
                {
                    throw new ClassCastException(requestType);
                }
                MJMRequest mjmRequest =
                    (MJMRequest) requestClass.newInstance();
                
                // if this request only has extra information on the server
                // side which the client shouldn't know about/use, then
                // a "SSE" (Server Side Extra) request should be instantiated.
                if (mjmRequest instanceof ServerSideExtras)
                {
                    mjmRequest = (MJMRequest) Class.forName(
                        new StringBuffer(requestType).append("SSE").toString()).
                            newInstance();
                }
                if (mjmRequest instanceof MJMDataIO)
                {
                    dataRequest =
                        new DataInputStream(request.getInputStream());
                    SAXBuilder builder = XMLUtils.createSAXBuilder(false);
                    Document requestDoc = builder.build(dataRequest);
                    Element rootElement = requestDoc.getRootElement();
                    ((MJMDataIO) mjmRequest).readData(rootElement);
                }
                
                // see if a cached version exists for this request:
                if (responseCaching == MJMRequest.CACHING_ENABLED)
                {
                    mjmResponse =
                        (MJMResponse) m_responseCache.get(mjmRequest);
                }
                if (mjmResponse == null)
                {
                    // process the request and get the response:
                    try
                    {
                        mjmResponse = mjmRequest.process();
                        
                        if (responseCaching != MJMRequest.CACHING_DISABLED)
                        {
                            m_responseCache.put(mjmRequest, mjmResponse);
                            MXJLog.getLog().debug(LOGGER_PREFIX +
                                "stored response in cache: ");
                        }
                    }
                    catch (Exception e)
                    {
                        if (MXJLog.getLog().isFatalEnabled())
                        {
                            MXJLog.getLog().fatal(
                                LOGGER_PREFIX + "Error processing request", e);
                        }
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            "An error occurred while processing the request: " +
                            e.getMessage());
                        return;
                    }
                }
            }
            catch (Exception e)
            {
                if (MXJLog.getLog().isFatalEnabled())
                {
                    MXJLog.getLog().fatal(LOGGER_PREFIX + "Error reading request",
                                          e);
                }
                try
                {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "An error occurred while reading the request " +
                        "from the client: " + requestType);
                }
                catch (IOException ioe)
                {
                }
                return;
            }
            finally
            {
                if (dataRequest != null)
                {
                    try
                    {
                        dataRequest.close();
                        dataRequest = null;
                    }
                    catch (IOException ioe)
                    {    
                    }
                }
            }
            
            OutputStream output = null;
            try
            {
                response.setHeader("response-type", mjmResponse.getType());
                response.setStatus(HttpServletResponse.SC_OK);
                
                // only MJMDataIO responses return any data:
                if (mjmResponse instanceof MJMDataIO)
                {
                    output = response.getOutputStream();
                    Element dataElement = ((MJMDataIO) mjmResponse).writeData();
                    XMLUtils.output(new Document(dataElement), output, m_xmlEncoding);
                }
            }
            catch (SocketException e)
            {
                MXJLog.getLog().warn(LOGGER_PREFIX + "Connection terminated by client.");
            }
            catch (Exception e)
            {
                if (MXJLog.getLog().isFatalEnabled())
                {
                    MXJLog.getLog().fatal(
                        LOGGER_PREFIX + "Error sending response", e);
                }
                try
                {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "An error occurred while sending the response: " +
                        e.getMessage());
                }
                catch (IOException ioe)
                {
                }
            }
            finally
            {
                if (output != null)
                {
                    try
                    {
                        output.close();
                        output = null;
                    }
                    catch (IOException ioe)
                    {
                    }
                }
            }
        }
        else
        {
            MXJLog.getLog().fatal(LOGGER_PREFIX + "Unsupported client version");
            try
            {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Unsupported client version: " + requestVersion);
            }
            catch (IOException e)
            {
            }
        }
    }
    
    public void destroy()
    {
        String configFilePath = "/WEB-INF/" + CONFIG_FILE;
        
        // get the latest MapPreferences, RecentMaps, and UIPreferences from
        // the cache:
        MapPreferencesResponse mapPrefsResponse =
            (MapPreferencesResponse) m_responseCache.get(new MapPreferencesRequest());
        RecentMapsResponse recentMapsResponse =
            (RecentMapsResponse) m_responseCache.get(new RecentMapsRequest());
        UIPreferencesResponse uiPrefsResponse =
            (UIPreferencesResponse) m_responseCache.get(new UIPreferencesRequest());
        
        FileOutputStream outputStream = null;
        
        try
        {
            // open the configuration file for writing
            outputStream = new FileOutputStream(
                getServletContext().getRealPath(configFilePath));
        }
        catch (FileNotFoundException fnfe)
        {
            MXJLog.getLog().error(LOGGER_PREFIX + "Error writing " + CONFIG_FILE, fnfe);
        }
        
        m_configFile.writeConfigFile(outputStream, m_xmlEncoding,
            mapPrefsResponse, recentMapsResponse, uiPrefsResponse);
    }

}
