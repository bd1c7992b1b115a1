package com.zalberio.xmlprot;

import com.zalberio.mapj.MXJLog;
import com.zalberio.xmlprot.mxtj.JDOMComposer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;

/**
 * Writes the responses of the XML protocol with their headers.
 */
public class ProtocolUtils
{
    /**
     * Writes a response document: sets MI_XMLProtocolResponse to the name of
     * the element inside the envelope, MI_XMLProtocolVersion to the current
     * version of the request type (of the server capabilities when there is
     * no type), echoes the transaction id, sets the content type text/xml and
     * writes the document in the given encoding.
     *
     * @param resp the response to write to
     * @param compose the composer of the document
     * @param type the request type answered, or null
     * @param transactionId the MI_XMLProtocolTransactionId of the request, or null
     * @param encoding the XML encoding
     * @param fault true when the document is a fault response
     * @throws ServletException if the document cannot be built or written
     */
    public static void outputResponseDoc(HttpServletResponse resp, JDOMComposer compose,
                                         ProtocolRequestType type, String transactionId,
                                         String encoding, boolean fault)
        throws ServletException
    {
        if (type == null)
        {
            type = ProtocolRequestType.serverCapabilities;
        }
        try
        {
            Element envelope = compose.build();
            String responseName = ((Element) envelope.getChildren().get(0)).getName();
            resp.setHeader("MI_XMLProtocolResponse", responseName);
            resp.setHeader("MI_XMLProtocolVersion", type.getCurrentVersionHeader());
            if (transactionId != null)
            {
                resp.setHeader("MI_XMLProtocolTransactionId", transactionId);
            }
            resp.setContentType("text/xml");
            if (MXJLog.getLog().isInfoEnabled())
            {
                MXJLog.getLog().info("Response type, version, id: " + responseName + ", "
                                     + type.getCurrentVersionHeader() + ", " + transactionId
                                     + (fault ? " (fault)" : ""));
            }
            compose.toStream(resp.getOutputStream(), encoding);
        }
        catch (Exception e)
        {
            throw new ServletException("Unable to send the response", e);
        }
    }
}
