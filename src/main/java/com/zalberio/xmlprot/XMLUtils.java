package com.zalberio.xmlprot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * XML helpers shared by the servlets: the encoding they write in, the
 * parser they read requests with and the ways they write documents.
 */
public class XMLUtils
{
    /** The system property that names the XML encoding. */
    private static final String XML_ENCODING_PROPERTY = "com.zalberio.xmlencoding";

    /** The encoding used when the property is not set. */
    private static final String DEFAULT_XML_ENCODING = "UTF-8";

    /**
     * Resolves every external entity without fetching it: a protocol DTD
     * shipped under dtd/ beside this class, found by the file name of its
     * system id, is read from the class path; anything else is an empty
     * document.
     */
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver()
    {
        public InputSource resolveEntity(String publicId, String systemId)
        {
            if (systemId != null && systemId.endsWith(".dtd"))
            {
                String name = systemId.substring(systemId.lastIndexOf('/') + 1);
                InputStream dtd = XMLUtils.class.getResourceAsStream("dtd/" + name);
                if (dtd != null)
                {
                    InputSource source = new InputSource(dtd);
                    source.setSystemId(systemId);
                    return source;
                }
            }
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * Returns the XML encoding of the server: the system property
     * com.zalberio.xmlencoding, or UTF-8.
     *
     * @return the encoding name
     */
    public static String getXmlEncoding()
    {
        return System.getProperty(XML_ENCODING_PROPERTY, DEFAULT_XML_ENCODING);
    }

    /**
     * Creates a parser that never fetches an external DTD or entity.
     *
     * @param validate true to validate the documents that name a DTD
     * @return the parser
     */
    public static SAXBuilder createSAXBuilder(boolean validate)
    {
        SAXBuilder builder = new SAXBuilder(false);
        if (validate)
        {
            builder.setFeature("http://apache.org/xml/features/validation/dynamic", true);
            builder.setFeature("http://xml.org/sax/features/validation", true);
        }
        builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
        return builder;
    }

    /**
     * Writes a document with the given outputter in the given encoding.
     *
     * @param doc the document
     * @param out where to write
     * @param outputter the outputter to write with
     * @param encoding the encoding
     * @throws IOException if writing fails
     */
    public static void output(Document doc, OutputStream out,
                              XMLOutputter outputter, String encoding)
        throws IOException
    {
        outputter.setEncoding(encoding);
        outputter.output(doc, out);
    }

    /**
     * Writes a document in the given encoding, indented and on several
     * lines when asked.
     *
     * @param doc the document
     * @param out where to write
     * @param encoding the encoding
     * @param pretty true to indent the elements on lines of their own
     * @throws IOException if writing fails
     */
    public static void output(Document doc, OutputStream out, String encoding,
                              boolean pretty)
        throws IOException
    {
        XMLOutputter outputter = pretty ? new XMLOutputter("  ", true)
                                        : new XMLOutputter("", false);
        output(doc, out, outputter, encoding);
    }

    /**
     * Writes a document in the given encoding without added white space.
     *
     * @param doc the document
     * @param out where to write
     * @param encoding the encoding
     * @throws IOException if writing fails
     */
    public static void output(Document doc, OutputStream out, String encoding)
        throws IOException
    {
        output(doc, out, encoding, false);
    }

    /**
     * Returns a document as an indented string that declares the given
     * encoding.
     *
     * @param doc the document
     * @param encoding the encoding to declare
     * @return the document text
     */
    public static String outputString(Document doc, String encoding)
    {
        XMLOutputter outputter = new XMLOutputter("  ", true);
        outputter.setEncoding(encoding);
        return outputter.outputString(doc);
    }
}
