package com.zalberio.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.zalberio.xml.XMLWriter;

/**
 * Writes the HTML status page of a servlet: the product and container
 * details, any tables the servlet adds, its init parameters and the headers
 * of the request that asked for the page.
 */
public class ServletInfoWriter
{
    private PrintWriter m_writer;

    /**
     * A titled table of the status page, filled row by row.
     */
    public static class HTMLTable
    {
        private String m_title;
        private String[] m_headers;
        private int[] m_widths;
        private Vector m_rows = new Vector();

        /**
         * Creates an empty table.
         *
         * @param title   the caption of the table
         * @param headers the column headers
         * @param widths  the column widths in pixels, one for each header
         */
        public HTMLTable(String title, String[] headers, int[] widths)
        {
            m_title = title;
            m_headers = headers;
            m_widths = widths;
        }

        /**
         * Adds a row of cells.
         *
         * @param cells the cell texts, one for each column
         */
        public void addRow(String[] cells)
        {
            m_rows.addElement(cells);
        }
    }

    /**
     * Starts the page: sets the HTML content type and writes the head and
     * the title.
     *
     * @param response the response to write the page to
     * @param title    the title of the page
     * @throws IOException if the response cannot be written
     */
    public ServletInfoWriter(HttpServletResponse response, String title)
        throws IOException
    {
        response.setContentType("text/html");
        m_writer = response.getWriter();
        m_writer.println("<HTML><HEAD><TITLE>" + text(title)
            + "</TITLE></HEAD><BODY>");
        m_writer.println("<H1>" + text(title) + "</H1>");
    }

    /**
     * Writes the product, its version and the container details.
     *
     * @param product the product name
     * @param version the product version
     * @param context the context of the servlet
     */
    public void writeCommon(String product, String version,
                            ServletContext context)
    {
        writeCommon(product, version, context, null);
    }

    /**
     * Writes the product, its version, the container details and the time
     * the servlet started.
     *
     * @param product the product name
     * @param version the product version
     * @param context the context of the servlet
     * @param startup when the servlet started, or null if unknown
     */
    public void writeCommon(String product, String version,
                            ServletContext context, Date startup)
    {
        HTMLTable table = new HTMLTable(product, new String[] {"Name", "Value"},
            new int[] {200, 500});
        table.addRow(new String[] {"Version", version});
        table.addRow(new String[] {"Server", context.getServerInfo()});
        table.addRow(new String[] {"Servlet API", context.getMajorVersion()
            + "." + context.getMinorVersion()});
        table.addRow(new String[] {"Context", context.getServletContextName()});
        table.addRow(new String[] {"Java", System.getProperty("java.version")});
        if (startup != null)
        {
            table.addRow(new String[] {"Started", startup.toString()});
        }
        table.addRow(new String[] {"Current Time", new Date().toString()});
        writeTable(table);
    }

    /**
     * Writes a table.
     *
     * @param table the table to write
     */
    public void writeTable(HTMLTable table)
    {
        m_writer.println("<H2>" + text(table.m_title) + "</H2>");
        m_writer.println("<TABLE BORDER=\"1\">");
        m_writer.print("<TR>");
        for (int i = 0; i < table.m_headers.length; i++)
        {
            m_writer.print("<TH WIDTH=\"" + table.m_widths[i] + "\">"
                + text(table.m_headers[i]) + "</TH>");
        }
        m_writer.println("</TR>");
        for (int r = 0; r < table.m_rows.size(); r++)
        {
            String[] cells = (String[]) table.m_rows.elementAt(r);
            m_writer.print("<TR>");
            for (int i = 0; i < cells.length; i++)
            {
                m_writer.print("<TD>" + text(cells[i]) + "</TD>");
            }
            m_writer.println("</TR>");
        }
        m_writer.println("</TABLE>");
    }

    /**
     * Writes the init parameters of a servlet as a table.
     *
     * @param config the servlet's configuration
     */
    public void writeInitParams(ServletConfig config)
    {
        HTMLTable table = new HTMLTable("Init Parameters",
            new String[] {"Name", "Value"}, new int[] {200, 500});
        for (Enumeration e = config.getInitParameterNames(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            table.addRow(new String[] {name, config.getInitParameter(name)});
        }
        writeTable(table);
    }

    /**
     * Writes the headers of a request as a table.
     *
     * @param request the request whose headers are written
     */
    public void writeHeaders(HttpServletRequest request)
    {
        HTMLTable table = new HTMLTable("Request Headers",
            new String[] {"Name", "Value"}, new int[] {200, 500});
        for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            table.addRow(new String[] {name, request.getHeader(name)});
        }
        writeTable(table);
    }

    /**
     * Ends the page and flushes it to the client.
     */
    public void close()
    {
        m_writer.println("</BODY></HTML>");
        m_writer.flush();
    }

    private static String text(String s)
    {
        return s == null ? "" : XMLWriter.processXMLReservedChar(s);
    }
}
