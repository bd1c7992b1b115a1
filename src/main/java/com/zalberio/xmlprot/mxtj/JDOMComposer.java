package com.zalberio.xmlprot.mxtj;

import com.zalberio.xmlprot.XMLUtils;

import java.io.OutputStream;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Builds a response document with JDOM and writes it to a stream.
 *
 */
public abstract class JDOMComposer {

    /**
     * Builds the root element of the response, a ResponseEnvelope.
     *
     * @return the root element
     * @throws Exception if the response cannot be built
     */
    public abstract Element build() throws Exception;

    /**
     * Returns the document type that the written document declares.
     *
     * @return the document type, or null for none
     */
    public DocType getDocType() {
        return null;
    }

    /**
     * Writes the document, indented on lines of their own, in the given encoding.
     *
     * @param out where to write
     * @param encoding the XML encoding
     * @throws Exception if the document cannot be built or written
     */
    public void toStream(OutputStream out, String encoding) throws Exception {
        toStream(out, encoding, true, true);
    }

    /**
     * Writes the document in the given encoding.
     *
     * @param out where to write
     * @param encoding the XML encoding
     * @param indent true to indent the elements
     * @param newlines true to put the elements on lines of their own
     * @throws Exception if the document cannot be built or written
     */
    public void toStream(OutputStream out, String encoding, boolean indent, boolean newlines)
        throws Exception {
        Document doc = new Document(build());
        DocType docType = getDocType();
        if (docType != null) {
            doc.setDocType(docType);
        }
        XMLUtils.output(doc, out, new XMLOutputter(indent ? "  " : "", newlines), encoding);
        out.flush();
    }
}
