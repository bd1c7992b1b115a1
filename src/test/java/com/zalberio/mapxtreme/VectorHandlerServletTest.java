/*
 * Posts MapVectorRequest envelopes to an embedded web server and checks the answers against a
 * small in-memory H2 table. The class setup creates the table and a layer definition file before
 * any test runs, and the teardown stops the server before closing the database. post builds an
 * envelope from a coordinate system, a layer and a format, and send adds the protocol header. gml,
 * fault and readMSF turn a reply into a compact string or a message. coord, box, ring, geo, att
 * and tuple build the condition XML that names() wraps with LAYER and fixed required columns.
 */
package com.zalberio.mapxtreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.test.WebAppServer;
import com.zalberio.xmlprot.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Iterator;
import java.util.zip.ZipInputStream;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MapVectorRequests answered by mxtj_vector, run in Jetty behind the servlet of
 * MetadataHandlerServletTest that forwards as MapXtremeServlet does, over an H2 table of five
 * points.
 */
public class VectorHandlerServletTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive until the JVM exits rather than
     * dropping it when a connection closes, so connections opened by this URL from the layer see
     * the table created in start.
     */
    private static final String DB = "jdbc:h2:mem:vectors;DB_CLOSE_DELAY=-1";
    /**
     * Layer definition pasted into requests and into the layer file: X and Y give each row's
     * point, ID is the key, and points are taken as epsg:4326.
     */
    private static final String LAYER = "<Connection Type=\"JDBC\"><URL>" + DB
        + "</URL><User>sa</User><Password/></Connection><TableDescHelper>"
        + "<Param Name=\"tablename\" Value=\"CITIES\"/><Param Name=\"xcolumn\" Value=\"X\"/>"
        + "<Param Name=\"ycolumn\" Value=\"Y\"/><Param Name=\"idcolumns\" Value=\"ID\"/>"
        + "<Param Name=\"srsname\" Value=\"epsg:4326\"/></TableDescHelper>";
    /** A polygon with Bravo (10,10) and Echo (10,0) on its left edge and Charlie (20,5) inside. */
    private static final String SQUARE = "<Polygon srsName=\"epsg:4326\">"
        + ring("outerBoundaryIs", 10, -5, 25, 15) + "</Polygon>";
    /**
     * Asks for the geometry without naming columns; used where only a fault message matters.
     */
    private static final String ALL_COLUMNS = "<RequiredColumns FeatureGeometry=\"true\"/>";

    /**
     * Shared by every test and stopped once in stop.
     */
    private static WebAppServer m_server;
    /**
     * Held open for the whole class, alongside the DB_CLOSE_DELAY setting.
     */
    private static Connection m_db;
    /**
     * Temporary directory whose URI serves as the ProviderURL of the named layer test.
     */
    private static File m_resources;

    @BeforeClass
    public static void start() throws Exception
    {
        m_db = DriverManager.getConnection(DB, "sa", "");
        // Bravo and Delta share POP 200, so an equality on POP finds two rows; Echo has a null POP
        // and FOUNDED, and Charlie a null FOUNDED, which the tests expect to come back as "null".
        m_db.createStatement().execute("CREATE TABLE CITIES(ID INT PRIMARY KEY, NAME VARCHAR(20),"
            + " POP INT, FOUNDED DATE, X DOUBLE, Y DOUBLE);"
            + "INSERT INTO CITIES VALUES (1, 'Alpha', 100, DATE '2000-01-01', 0, 0),"
            + " (2, 'Bravo', 200, DATE '2001-02-03', 10, 10), (3, 'Charlie', 300, NULL, 20, 5),"
            + " (4, 'Delta', 200, DATE '1999-12-31', -10, -10), (5, 'Echo', NULL, NULL, 10, 0)");
        m_resources = Files.createTempDirectory("resources").toFile();
        new File(m_resources, "layers").mkdir();
        // Written as layers/cities.xml so that the name "/layers/cities" resolves against
        // m_resources.
        Files.write(new File(m_resources, "layers/cities.xml").toPath(),
            ("<MapDefinitionLayer>" + LAYER + "</MapDefinitionLayer>").getBytes(StandardCharsets.UTF_8));
        // Requests go to /forward and reach the vector handler through that servlet.
        m_server = WebAppServer.withServlet(MetadataHandlerServletTest.ForwardServlet.class, "/forward");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The server goes down before the database, so no request is still using a connection when
        // it closes.
        m_server.stop();
        m_db.close();
    }

    private static WebAppServer.Response post(String crs, String layer, String format) throws Exception
    {
        // format starts inside the VectorDataFormat start tag, so callers pass ">GML", or
        // attributes followed by ">MSF".
        String body = "<RequestEnvelope><MapVectorRequest><MapCoordSys><CoordinateReferenceSystem srsName=\""
            + crs + "\"/></MapCoordSys><MapVectorRequestLayer>" + layer + "</MapVectorRequestLayer>"
            + "<MapVectorResponseConstraints><VectorDataFormat" + format
            + "</VectorDataFormat></MapVectorResponseConstraints></MapVectorRequest></RequestEnvelope>";
        return send(body);
    }

    private static WebAppServer.Response send(String body) throws Exception
    {
        // The MI_XMLProtocolRequest header names the request type; the body alone is not enough.
        return m_server.send("POST", "/forward", Collections.singletonMap("MI_XMLProtocolRequest",
            "MapVectorRequest"), body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The features of a GML answer joined by "; ", each as "#key NAME COLUMN=value ... srsName x,y"
     * (key and point only when present; coordinates rounded).
     */
    private static String gml(String crs, String layer) throws Exception
    {
        WebAppServer.Response r = post(crs, layer, ">GML");
        // Any ";charset=..." parameter is cut off before comparing, and the whole reply is the
        // failure message.
        assertEquals(r.text(), "text/xml", r.m_contentType.replaceAll(";.*", ""));
        assertEquals("MapVectorResponse", r.header("MI_XMLProtocolResponse"));
        // The builder is created without validation; a reply lacking MapVectorResponse or
        // FeatureCollection fails here with a null dereference.
        Element fc = XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(r.m_body))
            .getRootElement().getChild("MapVectorResponse").getChild("FeatureCollection");
        StringBuffer sb = new StringBuffer();
        for (Iterator it = fc.getChildren("featureMember").iterator(); it.hasNext();)
        {
            Element f = ((Element) it.next()).getChild("Feature");
            // Puts "; " before every feature but the first.
            sb.append(sb.length() == 0 ? "" : "; ");
            if (f.getChild("PrimaryKey") != null)
            {
                // A PrimaryKey element only appears when the key was asked for with
                // DISCOVER_PRIM_KEY_COL, as in the last query of eachQueryAnswersItsFeatures.
                sb.append("#").append(f.getChild("PrimaryKey").getChildText("AttValue")).append(" ");
            }
            for (Iterator a = f.getChildren("Att").iterator(); a.hasNext();)
            {
                Element att = (Element) a.next();
                Element value = att.getChild("AttValue");
                // NAME is written bare and every other column as COLUMN=value, in the order the
                // answer lists them; an AttValue flagged IsNull="true" prints as "null".
                sb.append(att.getChildText("AttName").equals("NAME") ? "" : att.getChildText("AttName") + "=")
                    .append("true".equals(value.getAttributeValue("IsNull")) ? "null" : value.getText())
                    .append(a.hasNext() ? " " : "");
            }
            Element p = f.getChild("Point");
            if (p != null)
            {
                Element c = p.getChild("coord");
                // Rounding keeps projected coordinates comparable: the exact 3857 value for
                // longitude 10 prints as 1113195.
                sb.append(" ").append(p.getAttributeValue("srsName")).append(" ")
                    .append(Math.round(Double.parseDouble(c.getChildText("X")))).append(",")
                    .append(Math.round(Double.parseDouble(c.getChildText("Y"))));
            }
        }
        return sb.toString();
    }

    /** The message of a fault answer. */
    private static String fault(WebAppServer.Response r) throws Exception
    {
        Element fault = XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(r.m_body))
            .getRootElement().getChild("MapVectorFaultResponse");
        // A reply that is not a fault fails with its full text, which shows what came back
        // instead.
        assertTrue(r.text(), fault != null);
        return fault.getChildText("Message");
    }

    /** The names of the features a query finds (the filter of a spatial search needs POP). */
    private static String names(String conditions) throws Exception
    {
        // POP is requested along with NAME and then stripped by the regex, whose \w+ also matches
        // "null", leaving lists such as "Bravo; Delta".
        return gml("epsg:4326", LAYER + "<QueryConditions>" + conditions
            + "</QueryConditions><RequiredColumns><AttName>NAME</AttName><AttName>POP</AttName></RequiredColumns>")
            .replaceAll(" POP=\\w+", "");
    }

    private static String coord(double x, double y)
    {
        // Double concatenation writes values such as 10.0 and 1000000.0.
        return "<coord><X>" + x + "</X><Y>" + y + "</Y></coord>";
    }

    private static String geo(String operator, String gml)
    {
        return "<GeoConditionSet><GeoCondition Operator=\"" + operator + "\"><GeoOperand>" + gml
            + "</GeoOperand></GeoCondition></GeoConditionSet>";
    }

    private static String box(double x1, double y1, double x2, double y2)
    {
        // Two opposite corners of the box.
        return "<Box srsName=\"epsg:4326\">" + coord(x1, y1) + coord(x2, y2) + "</Box>";
    }

    private static String ring(String boundary, double x1, double y1, double x2, double y2)
    {
        // Emits the four corners in the order (x1,y1), (x2,y1), (x2,y2), (x1,y2) without repeating
        // the first one; SQUARE uses it to span x 10 to 25 and y -5 to 15.
        return "<" + boundary + "><LinearRing>" + coord(x1, y1) + coord(x2, y1) + coord(x2, y2)
            + coord(x1, y2) + "</LinearRing></" + boundary + ">";
    }

    private static String att(String name, String value)
    {
        // A single eq condition on one column.
        return "<AttConditionSet><AttCondition><AttName>" + name + "</AttName><AttOperator>eq"
            + "</AttOperator><AttValue>" + value + "</AttValue></AttCondition></AttConditionSet>";
    }

    private static String tuple(String op1, String value1, String op2, String value2)
    {
        // Pairs POP with the first operator and value and NAME with the second; all three tuples
        // must line up by position.
        return "<AttConditionSet><AttTupleCondition><AttNameTuple><AttName>POP</AttName><AttName>NAME"
            + "</AttName></AttNameTuple><AttOperatorTuple><AttOperator>" + op1 + "</AttOperator><AttOperator>"
            + op2 + "</AttOperator></AttOperatorTuple><AttValueTuple><AttValue>" + value1
            + "</AttValue><AttValue>" + value2 + "</AttValue></AttValueTuple></AttTupleCondition></AttConditionSet>";
    }

    @Test
    public void eachQueryAnswersItsFeatures() throws Exception
    {
        // Empty conditions answer every row, in ID order.
        assertEquals("Alpha; Bravo; Charlie; Delta; Echo", names(""));
        // Alpha (0,0), Bravo (10,10) and Echo (10,0) lie on the box's corners and edge, so
        // intersect includes boundary points.
        assertEquals("Alpha; Bravo; Echo", names(geo("intersect", box(0, 0, 10, 10))));
        assertEquals("Bravo", names(geo("intersect", "<Point srsName=\"epsg:4326\">" + coord(10, 10) + "</Point>")));
        assertEquals("Charlie", names(geo("inside", SQUARE)));
        // Bravo and Delta are the two rows with POP 200.
        assertEquals("Bravo; Delta", names(att("POP", "200")));
        // POP >= 200 and NAME != Delta: Bravo (200) and Charlie (300) pass, Delta fails on the
        // name, and Echo's null POP fails the comparison.
        assertEquals("Bravo; Charlie", names(tuple("ge", "200", "ne", "Delta")));
        // An AttValueSet lets one eq condition match either key; the key comes back as the "#"
        // prefix.
        assertEquals("#2 Bravo; #4 Delta", gml("epsg:4326", LAYER + "<QueryConditions><AttConditionSet><AttCondition>"
            + "<AttName>DISCOVER_PRIM_KEY_COL</AttName><AttOperator>eq</AttOperator><AttValueSet><AttValue>2"
            + "</AttValue><AttValue>4</AttValue></AttValueSet></AttCondition></AttConditionSet></QueryConditions>"
            + "<RequiredColumns><AttName>DISCOVER_PRIM_KEY_COL</AttName><AttName>NAME</AttName></RequiredColumns>"));
    }

    @Test
    public void boxWithAttributeConditionsAnswersFeaturesMatchingBoth() throws Exception
    {
        // the box holds Alpha, Bravo, Delta and Echo
        String box = geo("intersect", box(-15, -15, 15, 15));
        // Only Bravo and Delta are both in the box and have POP 200.
        assertEquals("Bravo; Delta", names(box + att("POP", "200")));
        // Both tuple parts must hold, so only Delta matches.
        assertEquals("Delta", names(box + tuple("eq", "200", "eq", "Delta")));
    }

    @Test
    public void clientQueryColumnsGeometryAndCoordinateSystem() throws Exception
    {
        // Selects Echo alone, except where ClientQuery overrides it.
        String query = "<QueryConditions>" + att("NAME", "Echo") + "</QueryConditions>";
        // a client query answers all features with all columns and their geometry
        String all = gml("epsg:4326", LAYER + query + "<ClientQuery/>");
        assertEquals(all, 5, all.split("; ").length);
        // The DOUBLE columns print as 10.0 and 0.0, and the geometry follows all six columns.
        assertTrue(all, all.endsWith("; ID=5 Echo POP=null FOUNDED=null X=10.0 Y=0.0 epsg:4326 10,0"));
        // Columns come back in the requested order, POP before NAME.
        assertEquals("POP=null Echo",
            gml("epsg:4326", LAYER + query + "<RequiredColumns><AttName>POP</AttName><AttName>NAME</AttName></RequiredColumns>"));
        // without RequiredColumns all columns are answered, without geometry
        assertEquals("ID=5 Echo POP=null FOUNDED=null X=10.0 Y=0.0", gml("epsg:4326", LAYER + query));
        // The request names EPSG:3857 in upper case, and the answer writes epsg:3857; Echo's
        // longitude 10 becomes about 1113195 metres and its latitude 0 stays 0.
        assertEquals("Echo epsg:3857 1113195,0", gml("EPSG:3857", LAYER + query
            + "<RequiredColumns FeatureGeometry=\"true\"><AttName>NAME</AttName></RequiredColumns>"));
        // a box is read in the requested coordinate system
        String box = "<Box srsName=\"epsg:3857\">" + coord(1e6, -1e5) + coord(1.2e6, 1e5) + "</Box>";
        assertEquals("Echo", gml("epsg:3857", LAYER + "<QueryConditions>" + geo("intersect", box)
            + "</QueryConditions><RequiredColumns><AttName>NAME</AttName></RequiredColumns>"));
    }

    /** Reads an MSF answer: its version, then one line per feature. */
    private static String readMSF(byte[] msf) throws Exception
    {
        // MSF layout as read here: "MSF", an int version, then a byte that is 1 when the rest sits
        // in a zip entry.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(msf));
        byte[] magic = new byte[3];
        in.readFully(magic);
        assertEquals("MSF", new String(magic, StandardCharsets.US_ASCII));
        int version = in.readInt();
        StringBuffer sb = new StringBuffer("v" + version);
        if (in.readByte() == 1)
        {
            ZipInputStream zip = new ZipInputStream(in);
            assertEquals("features", zip.getNextEntry().getName());
            in = new DataInputStream(zip);
            sb.append(" zip");
        }
        // The column header is a count, then each column's name and type byte, printed as
        // NAME:type.
        int n = in.readInt();
        for (int i = 0; i < n; i++)
        {
            sb.append(i == 0 ? " " : ",").append(string(in)).append(":").append(in.readByte());
        }
        // Each feature starts with a byte 1; any other byte ends the list.
        while (in.readByte() == 1)
        {
            sb.append("\n");
            for (int i = 0; i < n; i++)
            {
                sb.append(value(in)).append(" ");
            }
            // A byte 1 means the row carries a point: its srsName, x and y.
            if (in.readByte() == 1)
            {
                sb.append(string(in)).append(" ").append(in.readDouble()).append(",").append(in.readDouble());
            }
            // Only version 2 and later carry an int count of key values after the point.
            for (int k = version >= 2 ? in.readInt() : 0; k > 0; k--)
            {
                sb.append(" #").append(value(in));
            }
        }
        // Nothing may follow the terminating byte, in the plain stream or in the zip entry.
        assertEquals(-1, in.read());
        return sb.toString();
    }

    private static String string(DataInputStream in) throws Exception
    {
        // Strings are an int byte length followed by that many UTF-8 bytes.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static Object value(DataInputStream in) throws Exception
    {
        // The tag byte picks the type: -1 null, 0 string, 1 long, 2 double, 3 date from epoch
        // milliseconds, and any other tag a boolean byte. The column type codes in the header
        // match these tags, so ID:1 is a long and FOUNDED:3 a date.
        switch (in.readByte())
        {
            case -1: return "null";
            case 0: return string(in);
            case 1: return Long.valueOf(in.readLong());
            case 2: return Double.valueOf(in.readDouble());
            case 3: return new java.sql.Date(in.readLong());
            default: return Boolean.valueOf(in.readByte() == 1);
        }
    }

    private static String msf(String format) throws Exception
    {
        // The box from (-5,-5) to (10,10) holds Alpha, Bravo and Echo, and the key column plus the
        // geometry are requested.
        WebAppServer.Response r = post("epsg:4326", LAYER + "<QueryConditions>" + geo("intersect", box(-5, -5, 10, 10))
            + "</QueryConditions><RequiredColumns FeatureGeometry=\"true\"><AttName>DISCOVER_PRIM_KEY_COL</AttName>"
            + "</RequiredColumns>", format);
        // The content type must be exactly application/octet-stream, with no parameter.
        assertEquals(r.text(), "application/octet-stream", r.m_contentType);
        return readMSF(r.m_body);
    }

    @Test
    public void msfPlainAndZippedReadBackToTheSameFeatures() throws Exception
    {
        // Although only the key column is named, all six columns come back, then the point, then
        // the key as "#"; dates print through java.sql.Date as yyyy-mm-dd.
        String expected = "v2 ID:1,NAME:0,POP:1,FOUNDED:3,X:2,Y:2"
            + "\n1 Alpha 100 2000-01-01 0.0 0.0 epsg:4326 0.0,0.0 #1"
            + "\n2 Bravo 200 2001-02-03 10.0 10.0 epsg:4326 10.0,10.0 #2"
            + "\n5 Echo null null 10.0 0.0 epsg:4326 10.0,0.0 #5";
        assertEquals(expected, msf(">MSF"));
        // Zipping changes only the flag after the version; the decoded features are identical.
        assertEquals(expected.replace("v2", "v2 zip"), msf(" Compression=\"zip\">MSF"));
        // version 1 has no primary keys
        assertEquals(expected.replace("v2", "v1 zip").replaceAll(" #\\d", ""), msf(" Version=\"1\" Compression=\"zip\">MSF"));
        // The step of 3 tries versions 0 and 3, either side of the accepted 1 and 2.
        for (int version = 0; version <= 3; version += 3)
        {
            WebAppServer.Response r = post("epsg:4326", LAYER + ALL_COLUMNS, " Version=\"" + version + "\">MSF");
            assertEquals("Unsupported protocol, MSF : " + version, fault(r));
        }
    }

    @Test
    public void namedMapLayerAndRequestWithoutData() throws Exception
    {
        // The ProviderURL is the temporary directory's file URI, and the Name resolves to the
        // layer file written in start.
        assertEquals("Charlie", gml("epsg:4326", "<NamedMapLayer><ResourceID><ProviderURL>" + m_resources.toURI()
            + "</ProviderURL><Name>/layers/cities</Name></ResourceID></NamedMapLayer><QueryConditions>"
            + att("NAME", "Charlie") + "</QueryConditions><RequiredColumns><AttName>NAME</AttName></RequiredColumns>"));
        // An empty body answers a fault rather than an HTTP error.
        assertEquals("No request data found", fault(send("")));
    }

    @Test
    public void regionSearchTypesAndMultiPolygonHoles() throws Exception
    {
        // Bravo and Echo on the edge of the square are found by intersect, not by inside
        assertEquals("Bravo; Charlie; Echo", names(geo("intersect", SQUARE)));
        // Delta (-10,-10) lies in the first polygon, Charlie in the hole of the second
        String multi = "<MultiPolygon srsName=\"epsg:4326\"><polygonMember><Polygon>" + ring("outerBoundaryIs", -15, -15, -5, -5)
            + "</Polygon></polygonMember><polygonMember><Polygon>" + ring("outerBoundaryIs", 15, 0, 25, 8)
            + ring("innerBoundaryIs", 18, 3, 22, 7) + "</Polygon></polygonMember></MultiPolygon>";
        // Charlie is inside the outer ring of the second polygon but also inside its hole, so only
        // Delta counts.
        assertEquals("Delta", names(geo("inside", multi)));
        // mbr_intersect uses the rectangle around the whole multipolygon, x -15 to 25 and y -15 to
        // 8, which holds Alpha, Charlie, Delta and Echo; Bravo at y 10 is outside.
        assertEquals("Alpha; Charlie; Delta; Echo", names(geo("mbr_intersect", multi)));
    }

    @Test
    public void malformedConditionsAnswerFaults() throws Exception
    {
        // Each malformed condition is matched by index with the fault message below: a box with
        // one coord, a ring with two coords, a coord without Y, an unknown column, and an unknown
        // operator in a tuple.
        String[] bad = {geo("intersect", "<Box srsName=\"epsg:4326\">" + coord(0, 0) + "</Box>"),
            geo("inside", "<Polygon><outerBoundaryIs><LinearRing>" + coord(0, 0) + coord(1, 1)
                + "</LinearRing></outerBoundaryIs></Polygon>"),
            geo("intersect", "<Point srsName=\"epsg:4326\"><coord><X>1</X></coord></Point>"),
            att("NOSUCH", "1"), tuple("eq", "200", "like", "x")};
        String[] messages = {"A Box needs two coord elements", "A LinearRing needs at least three coord elements",
            "A coord needs X and Y", "Column not found: NOSUCH", "Unknown attribute operator: like"};
        for (int i = 0; i < bad.length; i++)
        {
            WebAppServer.Response r = post("epsg:4326", LAYER + "<QueryConditions>" + bad[i]
                + "</QueryConditions>" + ALL_COLUMNS, ">GML");
            assertEquals(messages[i], fault(r));
        }
    }
}
