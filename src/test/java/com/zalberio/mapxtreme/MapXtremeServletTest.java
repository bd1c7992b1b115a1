/*
 * Runs MapXtremeServlet in the embedded web app in two ways: the web app's own /mapxtreme mapping,
 * whose init fails at the registration check, and the Behind subclass on /behind, which catches
 * that failure, keeps its message in m_refusal and then serves requests. An in-memory H2 database
 * holds the tables that each layer definition points at. post sends the protocol headers and wraps
 * the request in a RequestEnvelope, and call parses the first element of the response envelope,
 * checking that the response header names it and that transaction id t7 comes back. The tests
 * follow image, statistics and vector requests to their handlers and exercise the named-resource
 * cache and the refusal of unknown types and versions.
 */
package com.zalberio.mapxtreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.test.WebAppServer;
import com.zalberio.xmlprot.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML web service servlet in Jetty. As shipped (/mapxtreme) its registration check refuses
 * it; its jobs are tried behind the check on /behind, a MapXtremeServlet whose init ended there.
 */
public class MapXtremeServletTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection closes, so
     * the tables made in start still exist when the servlet connects. The name mx keeps it apart
     * from the metadata database of the other test.
     */
    private static final String DB = "jdbc:h2:mem:mx;DB_CLOSE_DELAY=-1";
    private static WebAppServer m_server;
    /**
     * Static, because the container creates the Behind instance, and the test reads the message
     * from outside it.
     */
    private static String m_refusal;

    /**
     * MapXtremeServlet after an init that ended at the registration check.
     */
    public static class Behind extends MapXtremeServlet
    {
        public void init(ServletConfig cfg) throws ServletException
        {
            try
            {
                // super.init is expected to throw at the check. Catching the exception lets init
                // return normally, so the container puts /behind into service instead of marking
                // it unavailable.
                super.init(cfg);
            }
            catch (ServletException e)
            {
                m_refusal = e.getMessage();
            }
        }

        /** Keeps the connection factory, which the other tests of this JVM share, open. */
        public void destroy()
        {
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Statement st = DriverManager.getConnection(DB, "sa", "").createStatement();
        st.execute("CREATE TABLE cities(id INT, pop INT, x DOUBLE, y DOUBLE)");
        // cities has two rows with pop 10 and 30, giving the mean of 20.0 checked below. towns has
        // three columns, and the cache test tells the two tables apart by that column count.
        st.execute("INSERT INTO cities VALUES (1, 10, 0, 0), (2, 30, 1, 1)");
        st.execute("CREATE TABLE towns(id INT, x DOUBLE, y DOUBLE)");
        m_server = WebAppServer.withServlet(Behind.class, "/behind");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        m_server.stop();
    }

    /**
     * attrs is inserted right after the element name, so it must begin with a space, as in "
     * CacheType=\"NamedResource\"". With empty attrs and request the body is just the envelope
     * around an empty element of the given type.
     */
    private static WebAppServer.Response post(String path, String type, String version, String attrs,
        String request) throws Exception
    {
        Hashtable headers = new Hashtable();
        headers.put("MI_XMLProtocolRequest", type);
        headers.put("MI_XMLProtocolVersion", version);
        headers.put("MI_XMLProtocolTransactionId", "t7");
        String body = "<RequestEnvelope><" + type + attrs + ">" + request + "</" + type
            + "></RequestEnvelope>";
        return m_server.send("POST", path, headers, body.getBytes("UTF-8"));
    }

    /** Posts a request behind the check and returns the element inside the response envelope. */
    private static Element call(String type, String version, String attrs, String request)
        throws Exception
    {
        WebAppServer.Response r = post("/behind", type, version, attrs, request);
        // The root is RequestEnvelope, and its first child is the response or fault element. The
        // cast is needed because the JDOM children list is raw.
        Element response = (Element) XMLUtils.createSAXBuilder(false).build(
            new ByteArrayInputStream(r.m_body)).getRootElement().getChildren().get(0);
        assertEquals(response.getName(), r.header("MI_XMLProtocolResponse"));
        assertEquals("t7", r.header("MI_XMLProtocolTransactionId"));
        return response;
    }

    /** The Connection and TableDescHelper of a layer over a table of the test database. */
    private static String layer(String table)
    {
        // The srsname here matches the MapCoordSys of the vector request, and idcolumns names the
        // id column of both tables.
        return "<Connection Type=\"JDBC\"><URL>" + DB + "</URL><User>sa</User>"
            + "<Password/></Connection><TableDescHelper><Param Name=\"tablename\" Value=\"" + table
            + "\"/><Param Name=\"xcolumn\" Value=\"x\"/><Param Name=\"ycolumn\" Value=\"y\"/>"
            + "<Param Name=\"idcolumns\" Value=\"id\"/><Param Name=\"srsname\" Value=\"epsg:4326\"/>"
            + "</TableDescHelper>";
    }

    private static String definition(String table)
    {
        return "<MapDefinitionLayer>" + layer(table) + "</MapDefinitionLayer>";
    }

    private static int columns(String layer) throws Exception
    {
        // The number of children of TableInfo is the column count: 4 for cities (id, pop, x, y)
        // and 3 for towns.
        return call("TableInfoRequest", "4.0.0", "", layer).getChild("TableInfo").getChildren().size();
    }

    @Test
    public void registrationCheckRefusesTheServiceAndTheRestKeepsWorking() throws Exception
    {
        WebAppServer.Response r = post("/mapxtreme", "ServerCapabilitiesRequest", "4.7.0", "", "");
        // The refusal is an error status with the registration message in the body, while
        // /mjm?debug still answers 200.
        assertTrue(String.valueOf(r.m_status), r.m_status >= 500);
        assertTrue(r.text(), r.text().contains("No valid registration key"));
        assertEquals(200, m_server.send("GET", "/mjm?debug", null, null).m_status);
        assertTrue(m_refusal, m_refusal.contains("No valid registration key"));
    }

    @Test
    public void debugStatusPage() throws Exception
    {
        WebAppServer.Response r = m_server.send("GET", "/behind?debug", null, null);
        assertEquals(200, r.m_status);
        assertTrue(r.text(), r.text().contains("MapXtremeServlet Status"));
    }

    @Test
    public void serverCapabilities() throws Exception
    {
        // Version 4.0.0 is accepted for a capabilities request.
        Element res = call("ServerCapabilitiesRequest", "4.0.0", "", "");
        assertEquals("ServerCapabilitiesResponse", res.getName());
    }

    @Test
    public void mapImageIsForwardedToTheImageHandler() throws Exception
    {
        // An image reply is raw PNG bytes, not an envelope, so this test uses post rather than
        // call.
        WebAppServer.Response r = post("/behind", "MapImageRequest", "4.7.0", "", "<ImageConditions>"
            + "<ImageFormat>image/png</ImageFormat><ImageSize><ImageWidth>40</ImageWidth>"
            + "<ImageHeight>30</ImageHeight></ImageSize></ImageConditions>");
        assertEquals("image/png", r.m_contentType);
        assertEquals(30, ImageIO.read(new ByteArrayInputStream(r.m_body)).getHeight());
    }

    @Test
    public void statisticsAreForwardedToTheMetadataHandler() throws Exception
    {
        Element res = call("AttributeStatisticsRequest", "4.0.0", "",
            definition("cities") + "<AttName>pop</AttName>");
        assertEquals("20.0", res.getChild("AttStatistics").getChildText("AttMeanValue"));
    }

    @Test
    public void vectorsAreForwardedToTheVectorHandler() throws Exception
    {
        // Both rows of cities come back as featureMember elements of the GML.
        Element res = call("MapVectorRequest", "4.0.0", "", "<MapCoordSys><CoordinateReferenceSystem"
            + " srsName=\"epsg:4326\"/></MapCoordSys><MapVectorRequestLayer>" + layer("cities")
            + "<RequiredColumns FeatureGeometry=\"true\"/></MapVectorRequestLayer>"
            + "<MapVectorResponseConstraints><VectorDataFormat>GML</VectorDataFormat>"
            + "</MapVectorResponseConstraints>");
        assertEquals(2, res.getChild("FeatureCollection").getChildren("featureMember").size());
    }

    @Test
    public void tableInfoOfANamedLayerIsReadAnewAfterClearCache() throws Exception
    {
        // The layer definition is written as mxlayer.xml into the resources folder of the web app.
        // ProviderURL names that folder, and /mxlayer names the file.
        File store = new File(m_server.getWebappDir(), "resources");
        File resource = new File(store, "mxlayer.xml");
        Files.write(resource.toPath(), definition("cities").getBytes("UTF-8"));
        String named = "<NamedMapLayer><ResourceID><ProviderURL>" + store.toURI()
            + "</ProviderURL><Name>/mxlayer</Name></ResourceID></NamedMapLayer>";
        assertEquals(4, columns(named));

        Files.write(resource.toPath(), definition("towns").getBytes("UTF-8"));
        // The file now points at towns, yet the answer is still the 4 columns of cities, because
        // the definition read first is served from the cache.
        assertEquals(4, columns(named));
        Element res = call("ClearCacheRequest", "4.7.0", " CacheType=\"NamedResource\"", "");
        assertEquals("ClearCacheResponse", res.getName());
        // After the NamedResource cache is cleared, the definition is read again and towns gives 3
        // columns. The steps must run in this order.
        assertEquals(3, columns(named));
        res = call("ClearCacheRequest", "4.7.0", " CacheType=\"Tiles\"", "");
        // Tiles is not a cache type this servlet clears, so it answers with a fault response
        // instead.
        assertEquals("ClearCacheFaultResponse", res.getName());
    }

    @Test
    public void unknownTypeOrVersionIsRefused() throws Exception
    {
        // An unknown request type at 4.7.0, a known type at a version it is not accepted at, and a
        // version that is not a number. Each must give a 500 whose body names
        // InvalidRequestException.
        String[][] refused = {{"MapLegendRequest", "4.7.0"}, {"ClearCacheRequest", "4.0.0"},
            {"TableInfoRequest", "x"}};
        for (int i = 0; i < refused.length; i++)
        {
            WebAppServer.Response r = post("/behind", refused[i][0], refused[i][1], "", "");
            assertEquals(500, r.m_status);
            assertTrue(r.text(), r.text().contains("InvalidRequestException"));
        }
    }
}
