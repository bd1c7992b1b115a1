/*
 * Tests the coordinate transform servlet over HTTP, using one WebAppServer shared by the class
 * and, for srsName levels, short-lived copies whose web.xml gains an srsnamelevel init parameter.
 * Each request goes through post, which sets the protocol request, version and transaction id
 * headers; transform wraps GML in a CRSTransformRequest whose destination is epsg:3857. Responses
 * are parsed by inner, which checks the ResponseEnvelope root and returns its first child.
 * Coordinates are gathered in document order by collect, so input and output coord elements can be
 * paired by position and checked against the web mercator formulas.
 */
package com.zalberio.coordsys.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.test.WebAppServer;
import com.zalberio.xmlprot.XMLUtils;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Posts requests to /coordtransform in the webapp as web.xml joins it.
 */
public class CoordTransformServletTest
{
    /**
     * Sphere radius in metres used to compute expected web mercator values: x = R·lon and y =
     * R·ln(tan(π/4 + lat/2)), with angles in radians.
     */
    private static final double R = 6378137.0;
    /**
     * The outer MultiPoint names epsg:4326 and the inner Point names epsg:3857, so the first X
     * comes back as 1113194.908 when the outer system is used, or stays 10.0 when the inner one
     * is.
     */
    private static final String NESTED = "<MultiPoint srsName=\"epsg:4326\"><pointMember>"
        + "<Point srsName=\"epsg:3857\"><coord><X>10</X><Y>50</Y></coord></Point></pointMember></MultiPoint>";

    /**
     * Shared by every test except the srsnamelevel copies; created in start and stopped in stop.
     */
    private static WebAppServer m_server;

    @BeforeClass
    public static void start() throws Exception
    {
        m_server = new WebAppServer();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        m_server.stop();
    }

    private static WebAppServer.Response post(WebAppServer server, String type, String version,
                                              String body) throws Exception
    {
        // A null version leaves the version header out, which unsupportedTypeOrVersionIsBadRequest
        // uses to check that a missing version is refused.
        Map headers = new HashMap();
        headers.put("MI_XMLProtocolRequest", type);
        if (version != null)
        {
            headers.put("MI_XMLProtocolVersion", version);
        }
        // Fixed transaction id, so serverCapabilities can check that the response echoes it.
        headers.put("MI_XMLProtocolTransactionId", "tx-7");
        return server.send("POST", "/coordtransform", headers,
                           body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    private static WebAppServer.Response transform(WebAppServer server, String gml) throws Exception
    {
        // The destination system is given once, on CoordinateReferenceSystem, and the geometries
        // to transform follow it as siblings.
        return post(server, "CRSTransformRequest", "1.0.0", "<RequestEnvelope><CRSTransformRequest>"
                    + "<CoordinateReferenceSystem srsName=\"epsg:3857\"/>" + gml
                    + "</CRSTransformRequest></RequestEnvelope>");
    }

    /** Returns the element inside the ResponseEnvelope. */
    private static Element inner(WebAppServer.Response r) throws Exception
    {
        Element root = XMLUtils.createSAXBuilder(false).build(new StringReader(r.text())).getRootElement();
        assertEquals("ResponseEnvelope", root.getName());
        // Takes the first child as the response; an envelope with no children makes get(0) throw
        // instead of returning null.
        return (Element) root.getChildren().get(0);
    }

    /**
     * Pre-order, depth-first walk: an element is added before its descendants, so the list follows
     * document order, which the index pairing of input and output coords relies on.
     */
    private static void collect(Element e, String name, List found)
    {
        if (e.getName().equals(name))
        {
            found.add(e);
        }
        for (Iterator it = e.getChildren().iterator(); it.hasNext(); )
        {
            collect((Element) it.next(), name, found);
        }
    }

    private static double[] firstCoord(Element e)
    {
        List coords = new ArrayList();
        collect(e, "coord", coords);
        // First coord in document order; throws if the element holds none.
        Element c = (Element) coords.get(0);
        return new double[] {Double.parseDouble(c.getChildText("X")), Double.parseDouble(c.getChildText("Y"))};
    }

    private static void assertFault(WebAppServer.Response r, String message) throws Exception
    {
        // Faults still come back with HTTP 200; they show only in the MI_XMLProtocolResponse
        // header and the name of the inner element, and the message text doubles as the assertion
        // message.
        assertEquals(200, r.m_status);
        assertEquals("CRSTransformFaultResponse", r.header("MI_XMLProtocolResponse"));
        Element fault = inner(r);
        assertEquals("CRSTransformFaultResponse", fault.getName());
        assertTrue(fault.getChildText("Message"), fault.getChildText("Message").contains(message));
    }

    /** Starts a copy of the webapp whose coordtransform servlet has the given srsnamelevel. */
    private static WebAppServer serverWithLevel(int level) throws Exception
    {
        // The init-param is inserted right after the servlet-class text, so this relies on web.xml
        // holding that exact string; the caller has to stop the returned server.
        File dir = WebAppServer.copyWebapp();
        Path webXml = dir.toPath().resolve("WEB-INF/web.xml");
        String xml = new String(Files.readAllBytes(webXml), StandardCharsets.UTF_8).replace(
            "<servlet-class>com.zalberio.coordsys.io.CoordTransformServlet</servlet-class>",
            "<servlet-class>com.zalberio.coordsys.io.CoordTransformServlet</servlet-class><init-param>"
            + "<param-name>srsnamelevel</param-name><param-value>" + level + "</param-value></init-param>");
        Files.write(webXml, xml.getBytes(StandardCharsets.UTF_8));
        return new WebAppServer(dir);
    }

    @Test
    public void serverCapabilities() throws Exception
    {
        WebAppServer.Response r = post(m_server, "ServerCapabilitiesRequest", "4.0.0", null);
        assertEquals(200, r.m_status);
        assertEquals("ServerCapabilitiesResponse", r.header("MI_XMLProtocolResponse"));
        // The server answers with its own version 4.7.0 even though the request asked for 4.0.0.
        assertEquals("4.7.0", r.header("MI_XMLProtocolVersion"));
        assertEquals("tx-7", r.header("MI_XMLProtocolTransactionId"));
        Element caps = inner(r);
        assertEquals("ServerCapabilitiesResponse", caps.getName());
        String text = r.text();
        assertTrue(text, text.contains("Type=\"CRSTransformRequest\""));
        assertEquals("UTF-8", caps.getChildText("XMLEncoding"));
        assertTrue(text, text.contains("<ImageFormat>image/png</ImageFormat>"));
        assertTrue(text, text.contains("<VectorFormat>GML</VectorFormat>")
                   && text.contains("<VectorFormat>MSF</VectorFormat>"));
    }

    @Test
    public void transformsEveryGeometryToTheDestination() throws Exception
    {
        // Each ring is closed by repeating its first point. The second hole below is made by
        // replacing 1 with 5 and 2 with 6, giving (5,5), (6,5), (6,6), (5,5).
        String ring = "<LinearRing><coord><X>0</X><Y>0</Y></coord><coord><X>10</X><Y>0</Y></coord>"
            + "<coord><X>10</X><Y>10</Y></coord><coord><X>0</X><Y>0</Y></coord></LinearRing>";
        String hole = "<LinearRing><coord><X>1</X><Y>1</Y></coord><coord><X>2</X><Y>1</Y></coord>"
            + "<coord><X>2</X><Y>2</Y></coord><coord><X>1</X><Y>1</Y></coord></LinearRing>";
        String polygon = "<outerBoundaryIs>" + ring + "</outerBoundaryIs>";
        // Seven top-level geometries (Point, LineString, Polygon, MultiPoint, MultiPolygon, Box,
        // MultiGeometry), matching the seven children expected in the response; the Point's
        // srsName in upper case is accepted like the others.
        String gml = "<Point srsName=\"EPSG:4326\"><coord><X>10</X><Y>50</Y></coord></Point>"
            + "<LineString srsName=\"epsg:4326\"><coord><X>-120</X><Y>35</Y></coord>"
            + "<coord><X>180</X><Y>-20</Y></coord></LineString>"
            + "<Polygon srsName=\"epsg:4326\">" + polygon + "<innerBoundaryIs>" + hole
            + "</innerBoundaryIs><innerBoundaryIs>" + hole.replace("1", "5").replace("2", "6")
            + "</innerBoundaryIs></Polygon>"
            + "<MultiPoint srsName=\"epsg:4326\"><pointMember><Point><coord><X>-10</X><Y>-50</Y></coord>"
            + "</Point></pointMember></MultiPoint>"
            + "<MultiPolygon srsName=\"epsg:4326\"><polygonMember><Polygon>" + polygon
            + "</Polygon></polygonMember></MultiPolygon>"
            + "<Box srsName=\"epsg:4326\"><coord><X>-180</X><Y>-85</Y></coord><coord><X>180</X><Y>85</Y>"
            + "</coord></Box>"
            + "<MultiGeometry srsName=\"epsg:4326\"><geometryMember><Point><coord><X>45</X><Y>30</Y>"
            + "</coord></Point></geometryMember></MultiGeometry>";
        WebAppServer.Response r = transform(m_server, gml);
        assertEquals("CRSTransformResponse", r.header("MI_XMLProtocolResponse"));
        assertEquals("text/xml", r.m_contentType);
        Element response = inner(r);
        assertEquals("CRSTransformResponse", response.getName());
        assertEquals(7, response.getChildren().size());

        List in = new ArrayList();
        // The input is reparsed under a dummy root so its coords are collected in the same order
        // as those of the response.
        collect(XMLUtils.createSAXBuilder(false).build(new StringReader("<g>" + gml + "</g>")).getRootElement(),
                "coord", in);
        List out = new ArrayList();
        collect(response, "coord", out);
        assertEquals(in.size(), out.size());
        for (int i = 0; i < in.size(); i++)
        {
            double lon = Double.parseDouble(((Element) in.get(i)).getChildText("X"));
            double lat = Double.parseDouble(((Element) in.get(i)).getChildText("Y"));
            Element c = (Element) out.get(i);
            // Tolerance is 0.01 metres; for example lon 180 gives R·π ≈ 20037508.34.
            assertEquals(R * Math.toRadians(lon), Double.parseDouble(c.getChildText("X")), 0.01);
            assertEquals(R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)),
                         Double.parseDouble(c.getChildText("Y")), 0.01);
        }
        // a known value: 10E 50N in web mercator
        double[] p = firstCoord(response);
        // 6378137 · 10·π/180 ≈ 1113194.908 for X, and 6378137 · ln(tan(45° + 25°)) ≈ 6446275.841
        // for Y.
        assertEquals(1113194.908, p[0], 0.001);
        assertEquals(6446275.841, p[1], 0.001);

        // Every top-level result now names the destination system, whatever system it was given
        // in.
        for (Iterator it = response.getChildren().iterator(); it.hasNext(); )
        {
            assertEquals("epsg:3857", ((Element) it.next()).getAttributeValue("srsName"));
        }
    }

    @Test
    public void srsNameLevel() throws Exception
    {
        // 2, the default: the nested srsName is ignored, the point is read as epsg:4326
        assertEquals(1113194.908, firstCoord(inner(transform(m_server, NESTED)))[0], 0.001);

        // try/finally stops the extra server even when the assertion fails.
        WebAppServer lax = serverWithLevel(1);
        try
        {
            // 1: the nested srsName is used, the point is already in epsg:3857
            assertEquals(10.0, firstCoord(inner(transform(lax, NESTED)))[0], 0.0);
        }
        finally
        {
            lax.stop();
        }

        WebAppServer strict = serverWithLevel(0);
        try
        {
            // Level 0 refuses a nested srsName outright, but a nested geometry without one is read
            // in the outer epsg:4326, giving the same X as at the default level.
            assertFault(transform(strict, NESTED), "Illegal Syntax");
            // a nested geometry without srsName is still accepted
            String plain = NESTED.replace("<Point srsName=\"epsg:3857\">", "<Point>");
            assertEquals(1113194.908, firstCoord(inner(transform(strict, plain)))[0], 0.001);
        }
        finally
        {
            strict.stop();
        }
    }

    @Test
    public void faults() throws Exception
    {
        // A top-level geometry with no srsName faults; the second request shows the check covers
        // the second geometry too, and the third that an unknown code is named in the message.
        assertFault(transform(m_server, "<Point><coord><X>1</X><Y>2</Y></coord></Point>"),
                    "srsName required");
        // every top-level geometry names its system, not only the first
        assertFault(transform(m_server, "<Point srsName=\"epsg:4326\"><coord><X>1</X><Y>2</Y></coord></Point>"
                              + "<Point><coord><X>3</X><Y>4</Y></coord></Point>"), "srsName required for root gml");
        assertFault(transform(m_server, "<Point srsName=\"epsg:999999\"><coord><X>1</X><Y>2</Y></coord></Point>"),
                    "epsg:999999");
    }

    @Test
    public void requestNamingTheProtocolDtdIsValidatedAgainstIt() throws Exception
    {
        // The system id points at a host that cannot resolve, so the equal output and the fault on
        // the broken body show validation works without loading from that address.
        String doctype = "<!DOCTYPE RequestEnvelope SYSTEM \"http://example.invalid/CRSTransform-4.7.0.dtd\">";
        WebAppServer.Response ok = transform(m_server, "<Point srsName=\"epsg:4326\"><coord><X>10</X><Y>50</Y></coord></Point>");
        String body = "<RequestEnvelope><CRSTransformRequest><CoordinateReferenceSystem srsName=\"epsg:3857\"/>"
            + "<Point srsName=\"epsg:4326\"><coord><X>10</X><Y>50</Y></coord></Point>"
            + "</CRSTransformRequest></RequestEnvelope>";
        WebAppServer.Response valid = post(m_server, "CRSTransformRequest", "4.7.0", doctype + body);
        assertEquals(ok.text(), valid.text());
        // Removing the Y element leaves a coord with only X, which the DTD rejects; the fault
        // message names coord.
        WebAppServer.Response invalid = post(m_server, "CRSTransformRequest", "4.7.0",
                                             doctype + body.replace("<Y>50</Y>", ""));
        assertFault(invalid, "coord");
    }

    @Test
    public void unsupportedTypeOrVersionIsBadRequest() throws Exception
    {
        // Unlike faults, these are refused with HTTP 400: a request type the servlet does not
        // serve, a version below the supported one, a version that is not a number, and no version
        // header.
        assertEquals(400, post(m_server, "MapImageRequest", "4.7.0", null).m_status);
        assertEquals(400, post(m_server, "CRSTransformRequest", "0.9.0", null).m_status);
        assertEquals(400, post(m_server, "CRSTransformRequest", "one", null).m_status);
        assertEquals(400, post(m_server, "CRSTransformRequest", null, null).m_status);
    }
}
