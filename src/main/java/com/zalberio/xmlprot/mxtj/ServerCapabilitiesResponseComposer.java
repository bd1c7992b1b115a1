/*
 * Wraps the map server capabilities element, built for the given XML encoding, in a
 * ResponseEnvelope root and supplies the matching doc type from the server capabilities request
 * type's current DTD.
 */
package com.zalberio.xmlprot.mxtj;

import com.zalberio.xmlprot.ProtocolRequestType;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * This class gathers response XML components into the required container
 *
 */
public class ServerCapabilitiesResponseComposer extends JDOMComposer {

    private static final DocType DOC_TYPE = new DocType("ResponseEnvelope", ProtocolRequestType.serverCapabilities.getCurrentDTD());

    private String m_xmlEncoding;

    public ServerCapabilitiesResponseComposer() {
    }

    public ServerCapabilitiesResponseComposer(String xmlEncoding) {
        m_xmlEncoding = xmlEncoding;
    }

    public Element build() throws Exception {

        // get the contents
        Element serverCapabilitiesElem = MapCommonElements.createMapServerCapabilitiesResponse(m_xmlEncoding);

        // make up the envelope
        Element response = new Element("ResponseEnvelope");
        response.addContent(serverCapabilitiesElem);

        return response;
    }

    public DocType getDocType() {
        // A copy is returned because a JDOM DocType can belong to only one document, so the shared
        // static instance must stay unattached.
        return (DocType) DOC_TYPE.clone();
    }
}
