package com.zalberio.mapxtreme;

import com.zalberio.mapj.MXJLog;
import com.zalberio.mapj.VersionInfo;
import com.zalberio.util.CacheManager;
import com.zalberio.util.CacheType;
import com.zalberio.util.ServletInfoWriter;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.ProtocolUtils;
import com.zalberio.xmlprot.RequestVersionHandler;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.mxtj.DataProviderFactory;
import com.zalberio.xmlprot.mxtj.EnvelopeComposer;
import com.zalberio.xmlprot.mxtj.JDOMComposer;
import com.zalberio.xmlprot.mxtj.ServerCapabilitiesResponseComposer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Servlet for accepting and processing MapXtreme Java XML Web Service requests.
 * <p>
 * The servlet accepts XML requests over HTTP connections. Upon receiving a request, the servlet validates
 * and parses the request, determines what kind of response is desired, generates the response and sends it
 * to the client via the HTTP connection.
 * <p>
 * The <i>doGet()</i> and <i>doPost()</i> methods of the servlet are not usually called directly. They are
 * called automatically by the MapXtreme Java XML Web Service framework.
 * <p>
 * This servlet loads the NadCon and JGD2000 configurations set for the MapXtreme Java XML Web Service.
 * <p>
 * This servlet loads the configuration for caching with Java's ImageIO classes.
 * <p>
 * This servlet loads the fail-on-error configuration set for the MapXtreme Java XML Web Service.
 * <p>
 * XML requests with <i>MapImageRequest</i>, <i>MapVectorRequest</i>, <i>TableInfoRequest</i> or
 * <i>AttributeStatisticsRequest</i> request types cause the servlet to invoke another servlet via the
 * web server's forwarding mechanism.
 * <p>
 * The MapXtremeServlet's <i>doGet()</i> method also supports debugging. Remote clients can access the servlet
 * through an HTTP connection to get information about the servlet engine and environment.
 * <p>
 * <i>See Also:</i>
 * <li>{@link MetadataHandlerServlet} - Responds to metadata requests
 * 
 */
public class MapXtremeServlet extends HttpServlet
{
   //  the private static final boolean flag below controls whether the 
   //  registration key is checked when the servlet is initialized.
   private static  final boolean m_bEval = true;   

   private static final String NADCON_DIR = "nadcon";
   private static final String JGD2000_DIR = "jgd2000";
   
   protected static final String VECTOR_REQUEST = "vectorRequest";
   protected static final String IMAGE_REQUEST = "imageRequest";

   // image-related parameters
   private static final Integer DEFAULT_WBMP_TYPE = new Integer(0);
   private static final Integer DEFAULT_JPEG_QUALITY = new Integer(75);
   private static final Integer DEFAULT_WBMP_THRESHOLD = new Integer(127);
   
   // XML names for initialization parameters
   private static final String JPEG_QUALITY = "jpegQuality";
   private static final String WBMP_THRESHOLD = "wbmpThreshold";
   private static final String WBMP_DITHER = "wbmpDither";


   private static final String IMAGE_IO_CACHE = "imageIOCache";
   private static final String RENDERER_FAIL_ON_ERROR = "renderer-fail-on-error";

   /** The name of the attribute for forwarded requests. */
   private static final String REQUEST_DATA_ATTRIBUTE ="com.zalberio.mapxtreme.req_data";
   /** The name of the attribute indicating if a request is forworded */
   private static final String IS_FORWARD_ATTRIBUTE ="com.zalberio.mapxtreme.forward";
   private static final String STORE_AS_DOCUMENT_PROP ="com.zalberio.forward.xmldoc";
   private static boolean m_bForwardedDataStoredAsDocument;
   private static final String FORWARD_ERROR_MSG = "Unable to handle a request forwarded by IntraServletContainerRenderer across servlet contexts.";

   private static String m_xmlEncoding; ///< XML encoding.
   
   private static RequestVersionHandler m_rvh = new RequestVersionHandler(5);
   static
   {
      m_rvh.addSupportedRequest(ProtocolRequestType.attributeStatistics, 400);
      m_rvh.addSupportedRequest(ProtocolRequestType.tableInfo, 400);
      m_rvh.addSupportedRequest(ProtocolRequestType.mapImage, 400);
      m_rvh.addSupportedRequest(ProtocolRequestType.mapVector, 400);
      m_rvh.addSupportedRequest(ProtocolRequestType.serverCapabilities, 400);
      m_rvh.addSupportedRequest(ProtocolRequestType.clearCache, 470);
   }

   private static Date m_startupDate;


   /**
    * Initialize the MapXtreme Java XML Web Service.
    * <p>
    * This method is called by the container when the MapXtreme web service starts. It sets up the
    * <i>DataProviderFactory</i> for use in the current JVM, loads the NadCon and JGD2000 configurations,
    * loads image caching according to the web service's configuration, initializes image format
    * parameters and checks the registration key.
    */
   public void init(ServletConfig cfg) throws ServletException
   {
      super.init(cfg);

      try {
         // allow local data access for the web service.
         DataProviderFactory.allowResolutionToLocalDataAccess(true);
         MXJLog.getLog().debug("Registered data provider factory with container");

         // make sure the connection factory class is loaded.
         Class.forName("com.zalberio.dp.conn.ConnectionFactory");
      }
      catch (Exception e) {
         if(MXJLog.getLog().isFatalEnabled()) {
            MXJLog.getLog().fatal(e.getMessage(), e);
         }
      }

      boolean bStoreAsDocument = false;
      try {
         bStoreAsDocument = Boolean.getBoolean(STORE_AS_DOCUMENT_PROP);
      }
      catch(Exception e) {
          if(MXJLog.getLog().isInfoEnabled())
          {
             MXJLog.getLog().info(e.getMessage());
          }
      }
      m_bForwardedDataStoredAsDocument = bStoreAsDocument;

      String sParam = cfg.getInitParameter(NADCON_DIR);
      if (sParam != null)
      {
         try {
            com.zalberio.coordsys.Nadcon.init(new File(sParam));
         }
         catch (Exception e) {
            if(MXJLog.getLog().isErrorEnabled())
               MXJLog.getLog().error(e.getMessage(), e);
         }
      }
      sParam = cfg.getInitParameter(JGD2000_DIR);
      if (sParam != null)
      {
         try {
            com.zalberio.coordsys.jgd2000.JGD2000.init(new File(sParam));
         }
         catch (Exception e) {
            if(MXJLog.getLog().isErrorEnabled())
               MXJLog.getLog().error(e.getMessage(), e);
         }
      }

      String sImageIOCache = cfg.getInitParameter(IMAGE_IO_CACHE);
      if (sImageIOCache != null)
      {
         sImageIOCache = sImageIOCache.toLowerCase();
         boolean bImageIOCache = "true".equals(sImageIOCache);
         com.zalberio.graphics.image.ImageUtil.setUseImageIOCache(bImageIOCache);
      }

      imageInit(cfg);

      m_xmlEncoding = XMLUtils.getXmlEncoding();   
      if(MXJLog.getLog().isInfoEnabled())
         MXJLog.getLog().info("XML encoding: "+m_xmlEncoding);

      // check if this servlet should set renderer to fail on error
      String sFailOnError = cfg.getInitParameter(RENDERER_FAIL_ON_ERROR);
      if (sFailOnError != null)
      {
         System.setProperty("com.zalberio.renderer.fail_on_error", sFailOnError);
      }
	  
      if (m_bEval) {
	     try {
            com.zalberio.util.MapXtremeJavaKey mxk =
                  new com.zalberio.util.MapXtremeJavaKey();
			
	        MXJLog.getLog().info(mxk.getRegistrationName());
	     }
	     catch (Exception e) {
		    if(MXJLog.getLog().isFatalEnabled())
			   MXJLog.getLog().fatal(e.getMessage(), e);
		   throw new ServletException(e.getMessage());
		}
	  }

      m_startupDate = new Date();
   }
   /**
    * This method is called by the container when the MapXtreme web service is stopped.
    * It disposes of the connection factory used in the MapXtreme web service.
    */
   public void destroy()
   {
      try {
         com.zalberio.dp.conn.ConnectionFactory.dispose();
      }
      catch (Exception e) {} 
   }

   /**
    * MXTJ debugging servlet handler.
    * <p>
    * Use for convenience!
    * <p>
    * You can use this debugging information for troubleshooting your
    * servlet deployment problems.
    * <p>
    * To trigger, add <i>debug</i> to the Java XML Web Service URL.
    */
   public void doGet (HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
   {
      MXJLog.getLog().debug("Inside doGet()");
      if (isForwardedRequest(req)) {
         doPost(req, resp);
      }
      else {
         if (req.getParameter("debug") != null) {
            sendDebugResponse(req, resp);
         }
      }
   }

   /**
    * Check if a request is forwarded. 
    * This check is used to tell whether we need to decode the XML document in 
    * <code>doPost</code> or not.
    * @param req the <code>HttpservletRequest</code> object
    * @return <code>true</code> if the request is forwarded. Otherwise, <code>false</code>.
    */
   private boolean isForwardedRequest(HttpServletRequest req)
   {
      return (req.getAttribute(IS_FORWARD_ATTRIBUTE)!= null);
   }

   /**
    * Handle debug requests from clients.
    * <p>
    * Writes the servlet status, init parameters and request headers to the response.
    */
   public void sendDebugResponse(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
   {
      ServletInfoWriter siw = new ServletInfoWriter(resp, "MapXtremeServlet Status");
      siw.writeCommon("MapXtreme Java", VersionInfo.getFullVersion(),
                      getServletContext(), m_startupDate);
      siw.writeInitParams(getServletConfig());
      siw.writeHeaders(req);
      siw.close();
   }
   
   /**
    * Process HTTP post requests.
    * <p>
    * Use the logging level to control whether debugging messages are written during request processing.
    *
    * @param req An <i>HttpServletRequest</i> object that contains the data submitted in an HTTP Post request.
    * @param resp An <i>HttpServletResponse</i> object that the servlet uses to return data to an HTTP client.
    *
    * @throws IOException
    *
    * @throws ServletException If the servlet cannot handle a <code>POST</code> request.
    */
   public void doPost (HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
   {
      MXJLog.getLog().debug("Inside doPost()");

      String requestType = null;
      String requestVersion = null;
      String requestTransactionId = null;

      if(!isForwardedRequest(req))
      {
         requestType = req.getHeader("MI_XMLProtocolRequest");
         requestVersion = req.getHeader("MI_XMLProtocolVersion");
         requestTransactionId = req.getHeader("MI_XMLProtocolTransactionId");

         if (MXJLog.getLog().isInfoEnabled()) {
            MXJLog.getLog().info("Request type, version, id: " +
                                 requestType + ", " + requestVersion + ", " +
                                 requestTransactionId);
         }

         if(!m_rvh.isRequestSupported(requestType, requestVersion))
         {
            String errMsg = "Invalid or unsupported request type and version: " + requestType + ", " + requestVersion;
            MXJLog.getLog().error(errMsg);
            throw new InvalidRequestException(errMsg);
         }
         
         if( requestType!=null)
            req.setAttribute("com.zalberio.mapxtreme.request_type",requestType);
      }else
      {
         // for forwarded requests
         requestType= (String)req.getAttribute(
                           "com.zalberio.mapxtreme.request_type");
      }

      if (requestType.equals("MapImageRequest") ||
          requestType.equals("TableInfoRequest") ||
          requestType.equals("AttributeStatisticsRequest") ||
          requestType.equals("MapVectorRequest"))
      {
         try
         {
            forwardRequest(req, resp, requestType);
         } catch(Throwable ex){
            if(ex!=null)
            {
               if(MXJLog.getLog().isErrorEnabled())
               {
                  MXJLog.getLog().error(ex.getMessage(),ex);
               }
            }else
            {
               MXJLog.getLog().fatal("Null exception");
            }
            if(ex instanceof ServletException )
            {
               throw (ServletException)ex;
            }
            if(ex instanceof IOException)
            {
               throw (IOException)ex;
            }
            throw new ServletException(ex.getMessage());
         }
      } else if (requestType.equalsIgnoreCase("ServerCapabilitiesRequest"))
      {
         handleServerCapabilitiesRequest(resp, requestTransactionId);
      }
      else if (requestType.equalsIgnoreCase("ClearCacheRequest"))
      {
         handleClearCacheRequest(req, resp, requestTransactionId);
      }
      else
      {
         throw new InvalidRequestException("Unknown request type: " + requestType);
      }
   }

   /**
    * Forwards a request to the internal servlet that handles its request type.
    * @param req An <i>HttpServletRequest</i> object that contains the data submitted in an HTTP Post request.
    * @param resp An <i>HttpServletResponse</i> object that the servlet uses to return data to an HTTP client.
    * @param requestType The type of the request, used to pick the internal servlet to forward to.
    */
   private void forwardRequest(HttpServletRequest req, HttpServletResponse resp, String requestType)
        throws IOException, ServletException
   {
      Object requestData = req.getAttribute(REQUEST_DATA_ATTRIBUTE);
      if (requestData == null) {
         req.setAttribute(REQUEST_DATA_ATTRIBUTE, createRequestInputDocument(req));
      }
      else {
         // if the request is forwarded by IntraServletContainerRenderer, and if the configuration
         // says so, the data is stored as a document
         if (m_bForwardedDataStoredAsDocument) {
            if (!(requestData instanceof Document)) {
               if(MXJLog.getLog().isErrorEnabled()) {
                  MXJLog.getLog().error(FORWARD_ERROR_MSG);
               }

               throw new ServletException(FORWARD_ERROR_MSG);
            }
         }
         else {
            Document doc = null;
            String forwardReqStr;

            forwardReqStr = (String)requestData;
            if (forwardReqStr != null)
            {
               SAXBuilder builder = XMLUtils.createSAXBuilder(false);
               try {
                  doc = builder.build(new StringReader(forwardReqStr));
               }
               catch (JDOMException e) {
                  if(MXJLog.getLog().isErrorEnabled()) {
                     MXJLog.getLog().error(e.getMessage(),e);
                  }
                  throw new ServletException(e);
               }
            }
            req.setAttribute(REQUEST_DATA_ATTRIBUTE, doc);
         }
      }
      String servletName = null;
      if (requestType.equalsIgnoreCase("MapImageRequest"))
      {
         servletName = "mxtj_image";
      }
      else if (requestType.equalsIgnoreCase("TableInfoRequest") ||
               requestType.equalsIgnoreCase("AttributeStatisticsRequest"))
      {
         servletName = "mxtj_metadata";
      }
      else if (requestType.equalsIgnoreCase("MapVectorRequest"))
      {
         servletName = "mxtj_vector";
      }

      ServletConfig cfg = getServletConfig();

      RequestDispatcher rd = cfg.getServletContext().getNamedDispatcher(servletName);
      rd.forward(req, resp);
   }

   /** 
    * Creates an XML document from the request.
    * @param req the HttpRequest representing the request.
    * @return A Document object as a document representation of the request.
    * @throws ServletException thrown if errors occurs in the creation of the document
    */
   private Document createRequestInputDocument(HttpServletRequest req) throws ServletException {
      SAXBuilder builder = XMLUtils.createSAXBuilder(false);
      // the request body comes from the client, so external entities are not resolved
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      MXJLog.getLog().debug("Reading document from input stream");
      try
      {
         return builder.build(req.getInputStream());
      }
      catch (Exception e)
      {
         if(MXJLog.getLog().isErrorEnabled())
            MXJLog.getLog().error(e.getMessage(), e);
         throw new ServletException(e);
      }
   }

   /**
    * Code for initializing image generation.
    *
    * @param cfg A <i>ServletConfig</i> object that contains the servlet configuration.
    */
   private void imageInit(ServletConfig cfg)
   {
      ServletContext sc = cfg.getServletContext();
      
      // jpeg quality
      String sParam = cfg.getInitParameter(JPEG_QUALITY);
      Integer paramValue = DEFAULT_JPEG_QUALITY; 
      if (sParam != null)
      {
         try
         {
            paramValue = new Integer(sParam);
         }
         catch (NumberFormatException nfe)
         {
            if(MXJLog.getLog().isWarnEnabled())
               MXJLog.getLog().warn("Invalid\tJPEG quality setting:\t"+sParam);
         }
      }
      sc.setAttribute("com.zalberio.mapxtreme.jpegquality", paramValue);

      // wbmp threshold setting
      sParam = cfg.getInitParameter(WBMP_THRESHOLD);
      paramValue = DEFAULT_WBMP_THRESHOLD; 
      if (sParam != null)
      {
         try
         {
            paramValue = new Integer(sParam);
         }
         catch (NumberFormatException nfe)
         {
            if(MXJLog.getLog().isWarnEnabled())
               MXJLog.getLog().warn("Invalid WBMP threshold setting:\t"+sParam);
         }
      }
      sc.setAttribute("com.zalberio.mapxtreme.wbmpthreshold",paramValue);

      // wbmp conversion type setting
      sParam = cfg.getInitParameter(WBMP_DITHER);
      paramValue = DEFAULT_WBMP_TYPE; 
      if (sParam != null)
      {
         try
         {
            paramValue = new Integer(sParam);
         }
         catch (NumberFormatException nfe)
         {
            if(MXJLog.getLog().isWarnEnabled())
               MXJLog.getLog().warn("Invalid WBMP dither setting: "+sParam);
         }
      }
      sc.setAttribute("com.zalberio.mapxtreme.wbmptype", paramValue);
   }
   
   /**
    * Handler for server capabilities requests.
    * <p>
    * Use the logging level to control whether debugging messages are written during server capabilities request processing.
    * 
    * @param resp An <i>HttpServletResponse</i> object that the server capabilities response is written to.
    * @param transactionId the transaction id of this request.
    * 
    * @throws ServletException if an exception occurs while processing the server capabilities request.
    */
   private static void handleServerCapabilitiesRequest(HttpServletResponse resp, String transactionId)
   throws ServletException
   {
      MXJLog.getLog().debug("Inside handleServerCapabilitiesRequest()");
      JDOMComposer compose = null;
      boolean bFault = false;
      try
      {
         compose = new ServerCapabilitiesResponseComposer(m_xmlEncoding);
      }
      catch(Exception ex)
      {
         bFault = true;
         MXJLog.getLog().error("Error processing request.", ex);
         compose = EnvelopeComposer.createFaultResponse(ProtocolRequestType.serverCapabilities, ex.getMessage(), null );
      }
      finally
      {
         ProtocolUtils.outputResponseDoc(resp, compose, ProtocolRequestType.serverCapabilities, transactionId, m_xmlEncoding, bFault);
      }        
   }

   /**
    * Handler for clear cache requests.
    * <p>
    * Use the logging level to control whether debugging messages are written during clear cache request processing.
    * 
    * @param req An <i>HttpServletRequest</i> object that contains the data submitted in an HTTP Post request.
    * @param resp An <i>HttpServletResponse</i> object that the servlet could invoke to indicate the status of the requested operation.
    * @param transactionId the transaction id of this request.
    * 
    * @throws ServletException if an exception occurs while processing the clear cache request.
    */
   private void handleClearCacheRequest(HttpServletRequest req, HttpServletResponse resp, String transactionId)
   throws ServletException
   {
      MXJLog.getLog().debug("Inside handleClearCacheRequest()");
      JDOMComposer compose = null;
      boolean bFault = false;
      try
      {
         Document requestDoc = createRequestInputDocument(req);

         Element root = requestDoc.getRootElement();
         root = root.getChild("ClearCacheRequest");
         String cacheType = root.getAttributeValue("CacheType");
         CacheManager.clearLocalCache(CacheType.getCacheType(cacheType));
          if(MXJLog.getLog().isInfoEnabled()){
              MXJLog.getLog().info("Cleared cache: " + cacheType);
          }

         root = new Element("ClearCacheResponse");
         compose = EnvelopeComposer.createResponse(ProtocolRequestType.clearCache, root);
      }
      catch(Exception ex)
      {
         bFault = true;
         MXJLog.getLog().error("Error processing request.", ex);
         compose = EnvelopeComposer.createFaultResponse(ProtocolRequestType.clearCache, ex.getMessage(), null);
      }
      finally
      {
         ProtocolUtils.outputResponseDoc(resp, compose, ProtocolRequestType.clearCache, transactionId, m_xmlEncoding, bFault);
      }        
   }
}
