package com.zalberio.xmlprot.mxtj;

import com.zalberio.mapj.MXJLog;
import com.zalberio.xmlprot.ProtocolRequestType;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * Puts one response element, or a fault response, into a ResponseEnvelope.
 *
 */
public class EnvelopeComposer extends JDOMComposer {

    private ProtocolRequestType m_type;
    private Element m_response;

    private EnvelopeComposer(ProtocolRequestType type, Element response) {
        m_type = type;
        m_response = response;
    }

    /**
     * Creates the composer of a response.
     *
     * @param type the request type answered, or null
     * @param response the response element to put into the envelope
     * @return the composer
     */
    public static EnvelopeComposer createResponse(ProtocolRequestType type, Element response) {
        return new EnvelopeComposer(type, response);
    }

    /**
     * Creates the composer of a fault response: an element named after the
     * request type, "TableInfoFaultResponse" for "TableInfoRequest" and
     * "FaultResponse" when the type is null, holding a Message element.
     *
     * @param type the request type that failed, or null
     * @param message the message of the fault
     * @param cause the exception behind the fault, logged when given, or null
     * @return the composer
     */
    public static EnvelopeComposer createFaultResponse(ProtocolRequestType type, String message,
                                                       Throwable cause) {
        if (cause != null) {
            MXJLog.getLog().debug("Fault response: " + message, cause);
        }
        String name = "FaultResponse";
        if (type != null) {
            String header = type.getTypeHeader();
            if (header.endsWith("Request")) {
                header = header.substring(0, header.length() - "Request".length());
            }
            name = header + name;
        }
        Element fault = new Element(name);
        fault.addContent(new Element("Message").addContent(message == null ? "" : message));
        return new EnvelopeComposer(type, fault);
    }

    /**
     * Returns a new ResponseEnvelope holding the response element.
     *
     * @return the envelope
     */
    public Element build() {
        m_response.detach();
        return new Element("ResponseEnvelope").addContent(m_response);
    }

    /**
     * Returns the document type of the request type's DTD, or null when there
     * is no request type.
     *
     * @return the document type
     */
    public DocType getDocType() {
        return m_type == null ? null : new DocType("ResponseEnvelope", m_type.getCurrentDTD());
    }
}
