/*
 * Handles posted XML protocol requests. The request type and version headers are checked against a
 * static table of supported requests, and capabilities requests are answered directly. Coordinate
 * transform requests are parsed from the first child of the posted envelope, processed, and
 * written back wrapped in a ResponseEnvelope. The srsName handling level is read from the init
 * parameters and passed to each request, while the parser, outputter and encoding are static and
 * shared. Parse and processing errors become a fault element, so the writing step still has
 * something to send.
 */
package com.zalberio.coordsys.io;

import com.zalberio.mapj.MXJLog;
import com.zalberio.xml.XMLPersistence;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.RequestVersionHandler;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.mxtj.ServerCapabilitiesResponseComposer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Servlet that handles coordinate transform requests and server capabilities requests.
 *
 */
public class CoordTransformServlet extends HttpServlet {
	
	private static final String BAD_REQUEST_TYPE = "Unsupported Request Type";
	private static final String VERBOSITY_LEVEL = "verbositylevel";
    private static final String SRSNAME_LEVEL = "srsnamelevel";	
	private static final String MIME_TYPE = "text/xml";
	private static final XMLOutputter XML_OUT = new XMLOutputter("", false);
	private static SAXBuilder XML_IN = XMLUtils.createSAXBuilder(true);
	private static final String m_xmlEncoding;

    private int m_srsNameLevel;

    /**
     * Lists the request types this servlet accepts, with the versions for each; doPost consults it
     * before reading any body.
     */
    private static RequestVersionHandler m_rvh = new RequestVersionHandler(2);
    static {
        m_rvh.addSupportedRequest(ProtocolRequestType.coordTransform, 100);
        m_rvh.addSupportedRequest(ProtocolRequestType.serverCapabilities, 400);
    }

    static {
        m_xmlEncoding = XMLUtils.getXmlEncoding();
    }

	/* @see javax.servlet.Servlet#init(ServletConfig)
	 */
    public void init(ServletConfig config) throws ServletException {
		super.init(config);
		readInitParams(config);
		// XML_OUT is static, so each init sets the encoding on the one outputter that all
		// instances share.
		XML_OUT.setEncoding(m_xmlEncoding);
	}

    /**
	 * This method implements the handling of posts for this servlet.
	 * @param request The servlet request.
	 * @param response The servlet response.
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		String stage = "reading request";

        String requestType = request.getHeader("MI_XMLProtocolRequest");
        String version = request.getHeader("MI_XMLProtocolVersion");
        String transID= request.getHeader("MI_XMLProtocolTransactionId");
		if(MXJLog.getLog().isInfoEnabled()) {
			MXJLog.getLog().info("Request type, version, id: " + requestType + ", "+version+ ", "+transID);
		}
        // An unsupported type and version pair gets a 400, and the body is never read.
        if(m_rvh.isRequestSupported(requestType, version)== false)
		{
			MXJLog.getLog().error("Invalid or unsupported request type and version: " + requestType + ", "+version);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, BAD_REQUEST_TYPE+""+requestType);
			return;
		}

        // Capabilities requests have no body to parse, so they skip both the transform path and
        // the envelope wrapping below.
        if (requestType.equalsIgnoreCase("ServerCapabilitiesRequest")) {
            handleServerCapabilitiesRequest(response, transID);
            return;
        }

		XMLPersistence xhp = null;
		try {
			stage = "reading request";
			inputStream = new DataInputStream(request.getInputStream());
			Element envelope = XML_IN.build(inputStream).getRootElement();
			// Only the envelope's first child is used as the request. An empty envelope makes
			// next() throw NoSuchElementException, which the catch turns into a fault.
			Element requestElement = (Element) envelope.getChildren().iterator().
									 next();
		
			// If the request has no CoordinateReferenceSystem child, its root stays null, and
			// process() then fails inside its own try and returns a fault.
			CoordTransformRequest ctq = new CoordTransformRequest(requestElement, m_srsNameLevel);
			stage = "processing request";
			xhp = ctq.process();
				
			
		} catch (Exception ex) {
			if (MXJLog.getLog().isFatalEnabled()) {
				MXJLog.getLog().fatal("Error " + stage, ex);
			}
			// The stage string records in the log whether parsing or processing failed.
			xhp = new CoordTransformFault(ex.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					// Ignore
				}
				inputStream = null;
			}
			// Headers are set before the output stream is taken. The response header carries the
			// inner root name, for example CRSTransformResponse, not the envelope name added
			// later.
			try {
				Element root_element = xhp.toXML();
				response.setContentType(MIME_TYPE);
	            response.setHeader("MI_XMLProtocolResponse",root_element.getName());
	            String currentVersion = ProtocolRequestType.coordTransform.getCurrentVersionHeader();
	            response.setHeader("MI_XMLProtocolVersion",currentVersion);
	            if(transID != null){
	                response.setHeader("MI_XMLProtocolTransactionId",transID);
	            }
				if(MXJLog.getLog().isInfoEnabled()) {
					MXJLog.getLog().info("Response type, version, id: " + root_element.getName() + ", "+currentVersion+", "+transID);
				} 
	            outputStream = response.getOutputStream();
	            root_element = new Element("ResponseEnvelope").addContent(root_element);
				XMLUtils.output(new Document(root_element),outputStream,XML_OUT,m_xmlEncoding);
				outputStream.flush();
			} catch (Exception ex) {
				if (MXJLog.getLog().isFatalEnabled()) {
					MXJLog.getLog().fatal("Error writing response", ex);
				}
			} finally {
				if(outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException ex) {
						// Ignore
					}
	                outputStream = null;
				}
			}
		}
	}

	
	
	

    /**
     * With no parameter the level defaults to SRSNAME_IGNORE. A non-numeric value makes parseInt
     * throw NumberFormatException out of init.
     */
    private void readInitParams(ServletConfig config) throws ServletException {
        String srsNameLevel = config.getInitParameter(SRSNAME_LEVEL);
        if (srsNameLevel == null) {
            // default
            m_srsNameLevel = CoordTransformRequest.SRSNAME_IGNORE;
        } else {
            m_srsNameLevel = Integer.parseInt(srsNameLevel);
        }
        MXJLog.getLog().info("Setting SrsNameLevel to: " + m_srsNameLevel);
        MXJLog.getLog().info("(CTS) XML encoding: " + m_xmlEncoding);
    }


    /**
     * Writes the capabilities document straight to the response stream without setting a content
     * type. Any failure is rethrown unchecked to the container.
     */
    private static void handleServerCapabilitiesRequest(HttpServletResponse response, String transID) {
        response.setHeader("MI_XMLProtocolResponse",
                "ServerCapabilitiesResponse");
        response.setHeader("MI_XMLProtocolVersion",
                ProtocolRequestType.serverCapabilities.getCurrentVersionHeader());
        if(transID != null){
            response.setHeader("MI_XMLProtocolTransactionId",transID);
        }
        try {
            new ServerCapabilitiesResponseComposer(m_xmlEncoding)
                .toStream(response.getOutputStream(), "UTF-8");
        }
        catch (Throwable e) {
            throw new RuntimeException("Unable to send: ServerCapabilitiesResponse", e);
        }
    }
}
