package com.zalberio.xml;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes an XML document element by element to a character stream, without
 * building it in memory first.
 */
public class XMLWriter
{
    private Writer m_writer;
    private boolean m_escape;
    private boolean m_indent;
    private String m_encoding;
    private int m_depth = 0;

    /**
     * Creates a writer that escapes text, does not indent and declares
     * UTF-8 in its header.
     *
     * @param writer the stream to write to
     */
    public XMLWriter(Writer writer)
    {
        this(writer, true, false, "UTF-8");
    }

    /**
     * Creates a writer.
     *
     * @param writer   the stream to write to
     * @param escape   whether reserved characters in element text are
     *                 replaced by their entities
     * @param indent   whether each element starts on a new, indented line
     * @param encoding the encoding that the header declares
     */
    public XMLWriter(Writer writer, boolean escape, boolean indent,
                     String encoding)
    {
        m_writer = writer;
        m_escape = escape;
        m_indent = indent;
        m_encoding = encoding;
    }

    /**
     * Writes the XML declaration with the encoding of this writer.
     *
     * @throws IOException if the stream cannot be written
     */
    public void writeHeader() throws IOException
    {
        m_writer.write("<?xml version=\"1.0\" encoding=\"" + m_encoding
            + "\"?>");
        newLine();
    }

    /**
     * Writes a document type declaration naming an external DTD.
     *
     * @param root     the name of the root element
     * @param systemId the system id of the DTD
     * @throws IOException if the stream cannot be written
     */
    public void writeDOCTYPE(String root, String systemId) throws IOException
    {
        m_writer.write("<!DOCTYPE " + root + " SYSTEM \"" + systemId + "\">");
        newLine();
    }

    /**
     * Writes the start tag of an element.
     *
     * @param name the element name
     * @throws IOException if the stream cannot be written
     */
    public void openElement(String name) throws IOException
    {
        indent();
        m_writer.write("<" + name + ">");
        m_depth++;
        newLine();
    }

    /**
     * Writes the start tag of an element that has one attribute. The
     * attribute value is always escaped.
     *
     * @param name     the element name
     * @param attName  the attribute name
     * @param attValue the attribute value
     * @throws IOException if the stream cannot be written
     */
    public void openElement(String name, String attName, String attValue)
        throws IOException
    {
        indent();
        m_writer.write("<" + name + " " + attName + "=\""
            + processXMLReservedChar(attValue) + "\">");
        m_depth++;
        newLine();
    }

    /**
     * Writes the end tag of an element.
     *
     * @param name the element name
     * @throws IOException if the stream cannot be written
     */
    public void closeElement(String name) throws IOException
    {
        m_depth--;
        indent();
        m_writer.write("</" + name + ">");
        newLine();
    }

    /**
     * Writes a whole element that holds only text.
     *
     * @param name the element name
     * @param text the text of the element
     * @throws IOException if the stream cannot be written
     */
    public void fastElement(String name, String text) throws IOException
    {
        indent();
        m_writer.write("<" + name + ">");
        m_writer.write(m_escape ? processXMLReservedChar(text) : text);
        m_writer.write("</" + name + ">");
        newLine();
    }

    /**
     * Flushes and closes the stream.
     *
     * @throws IOException if the stream cannot be closed
     */
    public void close() throws IOException
    {
        m_writer.flush();
        m_writer.close();
    }

    /**
     * Replaces the characters that XML reserves (&amp;, &lt;, &gt;, quotes)
     * by their entities.
     *
     * @param s the text, or null
     * @return the escaped text, or null when s is null
     */
    public static String processXMLReservedChar(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void indent() throws IOException
    {
        if (m_indent)
        {
            for (int i = 0; i < m_depth; i++)
            {
                m_writer.write("  ");
            }
        }
    }

    private void newLine() throws IOException
    {
        if (m_indent)
        {
            m_writer.write("\n");
        }
    }
}
