package com.zalberio.mapxtreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.test.WebAppServer;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.mxtj.DataProviderFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives mxtj_metadata as the container does after MapXtremeServlet's forward: a test servlet
 * sets the request type and the parsed body as request attributes and forwards by name.
 * The table has five cities and a sixth row of nulls; the expected statistics are worked out
 * by hand in each test.
 */
public class MetadataHandlerServletTest
{
    /**
     * A database of its own, so its cities table cannot clash with the one the servlet test
     * creates in mx.
     */
    private static final String DB = "jdbc:h2:mem:metadata;DB_CLOSE_DELAY=-1";
    private static WebAppServer m_server;

    /**
     * Allows local data access as MapXtremeServlet.init does, sets the attributes that its
     * doPost sets and forwards to the servlet that its forwardRequest names for the request type
     * (mxtj_vector for MapVectorRequest, else mxtj_metadata).
     */
    public static class ForwardServlet extends HttpServlet
    {
        public void init()
        {
            // The switch is static and belongs to DataProviderFactory, so it stays on for every
            // later request until a test turns it off.
            DataProviderFactory.allowResolutionToLocalDataAccess(true);
        }

        protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
        {
            // The request type comes from the MI_XMLProtocolRequest header, not from the body.
            String type = req.getHeader("MI_XMLProtocolRequest");
            req.setAttribute("com.zalberio.mapxtreme.request_type", type);
            try
            {
                // an empty body is forwarded without request data
                if (req.getContentLength() != 0)
                {
                    req.setAttribute("com.zalberio.mapxtreme.req_data",
                        XMLUtils.createSAXBuilder(false).build(req.getInputStream()));
                }
            }
            catch (Exception e)
            {
                throw new ServletException(e);
            }
            getServletContext().getNamedDispatcher("MapVectorRequest".equals(type) ? "mxtj_vector"
                : "mxtj_metadata").forward(req, resp);
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Statement st = DriverManager.getConnection(DB, "sa", "").createStatement();
        st.execute("CREATE TABLE cities(id INT, name VARCHAR(20), pop INT, area DECIMAL(8,2),"
            + " founded DATE, note VARCHAR(10), x DOUBLE, y DOUBLE)");
        // Five cities and a sixth row of nulls. The null row is left out of the counts, and the
        // note column holds only nulls.
        st.execute("INSERT INTO cities VALUES (1,'Avon',10,1.5,DATE '1990-05-01',NULL,0,0),"
            + "(2,'Bath',20,2.5,DATE '1995-06-01',NULL,1,1),(3,'Bristol',30,4,DATE '2001-01-15',NULL,2,2),"
            + "(4,'Cardiff',40,6,DATE '2001-07-04',NULL,3,3),(5,'Derby',50,11,DATE '2010-12-31',NULL,4,4),"
            + "(6,NULL,NULL,NULL,NULL,NULL,NULL,NULL)");
        // Adds the same database to the pool under the name metadata, which the named-layer test
        // reaches as jdbc:mipool:metadata.
        ConnectionFactory.addNamedConnection("metadata", "org.h2.Driver", DB, "sa", "",
            new Properties(), 0, 2, 60);
        m_server = WebAppServer.withServlet(ForwardServlet.class, "/forward");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        m_server.stop();
    }

    private static String layer(String url, String table)
    {
        return "<MapDefinitionLayer><Connection Type=\"JDBC\"><URL>" + url + "</URL><User>sa</User>"
            + "<Password/></Connection><TableDescHelper><Param Name=\"TableName\" Value=\"" + table
            + "\"/><Param Name=\"xcolumn\" Value=\"x\"/><Param Name=\"ycolumn\" Value=\"y\"/>"
            + "<Param Name=\"idcolumns\" Value=\"id\"/><Param Name=\"srsname\" Value=\"epsg:4326\"/>"
            + "</TableDescHelper></MapDefinitionLayer>";
    }

    /** Posts a request to a path and returns the element inside the response envelope. */
    private static Element call(String path, String type, String request) throws Exception
    {
        // Version 4.7.0 is always sent. The path lets a test skip ForwardServlet, as the bind
        // request to /namedresource does.
        Hashtable headers = new Hashtable();
        headers.put("MI_XMLProtocolRequest", type);
        headers.put("MI_XMLProtocolVersion", "4.7.0");
        headers.put("MI_XMLProtocolTransactionId", "t1");
        String body = "<RequestEnvelope><" + type + ">" + request + "</" + type + "></RequestEnvelope>";
        WebAppServer.Response res = m_server.send("POST", path, headers, body.getBytes("UTF-8"));
        Element response = (Element) XMLUtils.createSAXBuilder(false).build(
            new ByteArrayInputStream(res.m_body)).getRootElement().getChildren().get(0);
        assertEquals(response.getName(), res.header("MI_XMLProtocolResponse"));
        assertEquals("t1", res.header("MI_XMLProtocolTransactionId"));
        return response;
    }

    private static Element stats(String layer, String column) throws Exception
    {
        Element res = call("/forward", "AttributeStatisticsRequest",
            layer + "<AttName>" + column + "</AttName>");
        // A fault reply fails here, with its element name in the message, before any child is
        // read.
        assertEquals("AttributeStatisticsResponse", res.getName());
        return res.getChild("AttStatistics");
    }

    private static double number(Element e, String child)
    {
        return Double.parseDouble(e.getChildText(child));
    }

    /** Checks the bars: upper bounds (null: not checked) and counts. */
    private static void assertBars(Element stat, String[] bounds, int[] counts)
    {
        // Bars are compared in document order, and their count must match before any single bar is
        // checked.
        List bars = stat.getChild("AttHistogram").getChild("BarList").getChildren("Bar");
        assertEquals(counts.length, bars.size());
        for (int i = 0; i < counts.length; i++)
        {
            Element bar = (Element) bars.get(i);
            // null bounds skip the bound checks, as for decimal and date columns, whose bounds are
            // not compared as exact strings.
            if (bounds != null)
            {
                assertEquals(bounds[i], bar.getChildText("BarUpperBound"));
            }
            assertEquals(counts[i], Integer.parseInt(bar.getChildText("BarAttCount")));
        }
    }

    /**
     * AttCount is always expected to be 5, so the null row must not be counted. Min and max are
     * compared as text, while mean and standard deviation must match within 1e-9. The deviation
     * divides by the count of 5, not 4.
     */
    private static void assertSummary(Element stat, String type, String min, String max,
        double mean, double sd)
    {
        assertEquals(type, stat.getChild("AttNameTyped").getAttributeValue("Type"));
        assertEquals("5", stat.getChildText("AttCount"));
        assertEquals(min, stat.getChildText("AttMinValue"));
        assertEquals(max, stat.getChildText("AttMaxValue"));
        assertEquals(mean, number(stat, "AttMeanValue"), 1e-9);
        assertEquals(sd, number(stat, "AttStandardDeviation"), 1e-9);
    }

    @Test
    public void tableInfoNamesEveryColumnWithItsType() throws Exception
    {
        Element res = call("/forward", "TableInfoRequest", layer(DB, "cities"));
        assertEquals("TableInfoResponse", res.getName());
        List cols = res.getChild("TableInfo").getChildren("AttNameTyped");
        // Columns come back in table order with H2's upper-case names. DECIMAL is reported as
        // double, DATE as date and VARCHAR as string.
        String[] expected = {"ID int", "NAME string", "POP int", "AREA double", "FOUNDED date",
            "NOTE string", "X double", "Y double"};
        assertEquals(expected.length, cols.size());
        for (int i = 0; i < expected.length; i++)
        {
            Element col = (Element) cols.get(i);
            assertEquals(expected[i], col.getText() + " " + col.getAttributeValue("Type"));
        }
    }

    @Test
    public void statisticsOfNumericAndTextColumns() throws Exception
    {
        // pop 10..50: mean 30, deviations -20 -10 0 10 20, sd = sqrt(1000 / 5); whole bars of
        // ceil(41 / 10) = 5 from 9: (9,14] (14,19] ... (49,54]
        Element pop = stats(layer(DB, "cities"), "pop");
        assertSummary(pop, "int", "10", "50", 30, Math.sqrt(200));
        assertEquals("5.0", pop.getChild("AttHistogram").getChildText("BarDataRange"));
        // 10 falls in (9,14], 20 in (19,24], and so on up to 50 in (49,54], so the counts
        // alternate between 1 and 0.
        assertBars(pop, new String[] {"14", "19", "24", "29", "34", "39", "44", "49", "54"},
            new int[] {1, 0, 1, 0, 1, 0, 1, 0, 1});
        // first letters A B B C D = 65 66 66 67 68: mean 66.4, squares 1.96 .16 .16 .36 2.56
        Element name = stats(layer(DB, "cities"), "name");
        assertSummary(name, "string", "Avon", "Derby", 66.4, Math.sqrt(5.2 / 5));
        // Bath and Bristol share the B bar. The squares add up to 1.96 + 0.16 + 0.16 + 0.36 + 2.56
        // = 5.2.
        assertBars(name, new String[] {"A", "B", "C", "D"}, new int[] {1, 2, 1, 1});
    }

    @Test
    public void namedLayerOverPooledConnection() throws Exception
    {
        String store = new File(m_server.getWebappDir(), "resources").toURI().toString();
        // The bind stores the layer definition under /cities, using the pooled URL rather than the
        // H2 URL. Only the envelope checks inside call are applied to its reply.
        call("/namedresource", "NamedResourceEditRequest", "<Operation>bind</Operation>"
            + "<Name>/cities</Name><Resource>" + layer("jdbc:mipool:metadata", "cities")
            + "</Resource>");
        String named = "<NamedMapLayer><ResourceID><ProviderURL>" + store
            + "</ProviderURL><Name>/cities</Name></ResourceID></NamedMapLayer>";
        assertSummary(stats(named, "pop"), "int", "10", "50", 30, Math.sqrt(200));
    }

    @Test
    public void faultsForMissingTableColumnRequestTypeAndLocalAccess() throws Exception
    {
        Element fault = call("/forward", "TableInfoRequest", layer(DB, "nosuch"));
        assertEquals("TableInfoFaultResponse", fault.getName());
        // The message is upper-cased before the search, so the table name matches whatever case
        // the database reports it in.
        assertTrue(fault.getChildText("Message").toUpperCase().contains("NOSUCH"));

        fault = call("/forward", "AttributeStatisticsRequest",
            layer(DB, "cities") + "<AttName>nope</AttName>");
        assertEquals("AttributeStatisticsFaultResponse", fault.getName());
        assertEquals("Column not found: nope", fault.getChildText("Message"));

        // Every type except MapVectorRequest is forwarded to mxtj_metadata, which answers a type
        // it does not handle with a plain FaultResponse.
        fault = call("/forward", "MapLegendRequest", layer(DB, "cities"));
        assertEquals("FaultResponse", fault.getName());
        assertEquals("Unknown request type: MapLegendRequest", fault.getChildText("Message"));

        DataProviderFactory.allowResolutionToLocalDataAccess(false);
        try
        {
            fault = call("/forward", "TableInfoRequest", layer(DB, "cities"));
        }
        finally
        {
            // Restoring the switch in finally keeps a failed call from leaving later tests without
            // local access. The assertion runs only after the restore.
            DataProviderFactory.allowResolutionToLocalDataAccess(true);
        }
        assertEquals("Local data access is not allowed", fault.getChildText("Message"));
    }

    @Test
    public void histogramRulesForDecimalsDatesAndNulls() throws Exception
    {
        // decimals 1.5 2.5 4 6 11: mean 5, squares 12.25 6.25 1 1 36; ten bars of 0.95 from 1.5
        Element area = stats(layer(DB, "cities"), "area");
        // The sum is 25, so the mean is 5, and the squares add up to 56.5. The bar width is (11 -
        // 1.5) / 10 = 0.95. Traced: 1.5 falls in bar 1, 2.5 in bar 2, 4 in bar 3, 6 in bar 5 and
        // 11 in bar 10.
        assertSummary(area, "double", "1.5", "11.0", 5, Math.sqrt(56.5 / 5));
        assertEquals(0.95, number(area.getChild("AttHistogram"), "BarDataRange"), 1e-9);
        assertBars(area, null, new int[] {1, 1, 1, 0, 1, 0, 0, 0, 0, 1});
        // years 1990 1995 2001 2001 2010: mean 1999.4, squares 88.36 19.36 2.56 2.56 112.36;
        // whole bars of ceil(21 / 10) = 3 years from 1989: up to 1992, 1995, ... 2010
        Element founded = stats(layer(DB, "cities"), "founded");
        assertSummary(founded, "date", "1990-05-01", "2010-12-31", 1999.4, Math.sqrt(225.2 / 5));
        // By year: 1990 falls in the bar up to 1992, 1995 in the one up to 1995, both 2001 dates
        // in the one up to 2001 and 2010 in the last, giving 1 1 0 2 0 0 1.
        assertBars(founded, null, new int[] {1, 1, 0, 2, 0, 0, 1});
        List bars = founded.getChild("AttHistogram").getChild("BarList").getChildren("Bar");
        String bound = ((Element) bars.get(6)).getChildText("BarUpperBound");
        assertTrue(bound, bound.contains("2010"));
        // each bound is 1 January of its year
        Calendar cal = Calendar.getInstance();
        // The bound is parsed with the default-locale date format, so this line only succeeds if
        // the handler writes bounds in that same form.
        cal.setTime(DateFormat.getDateInstance().parse(bound));
        assertEquals(Calendar.JANUARY, cal.get(Calendar.MONTH));
        // a column of nulls only: no values, no histogram
        Element note = stats(layer(DB, "cities"), "note");
        // The null row is not counted, so the count is 0, yet the column type is still reported.
        assertEquals("0", note.getChildText("AttCount"));
        assertEquals("string", note.getChild("AttNameTyped").getAttributeValue("Type"));
        assertNull(note.getChild("AttHistogram"));
    }
}
