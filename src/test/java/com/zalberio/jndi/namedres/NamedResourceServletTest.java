/*
 * Tests the named resource servlet over HTTP against one WebAppServer whose resources folder holds
 * the resources as files and folders. The server and its folder persist across tests, each of
 * which works under its own names such as /layers, /shared, /maps, /taken and /full. post wraps a
 * request body in RequestEnvelope and an element named by the request type, setting the protocol
 * headers and, when asked, allow_fetch_subcontext; call posts at version 4.0.0, parses the
 * envelope and checks that the response header names the inner element. Results are compared as
 * normalized strings through xml, and effects are checked on the files under the webapp directory.
 */
package com.zalberio.jndi.namedres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.test.WebAppServer;
import com.zalberio.xmlprot.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives /namedresource as web.xml registers it, over the resources folder of a webapp copy.
 */
public class NamedResourceServletTest
{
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

    private static WebAppServer.Response post(String type, String version, String request,
                                              boolean allowFetchSubcontext) throws Exception
    {
        Hashtable headers = new Hashtable();
        headers.put("MI_XMLProtocolRequest", type);
        headers.put("MI_XMLProtocolVersion", version);
        if (allowFetchSubcontext)
        {
            headers.put("allow_fetch_subcontext", "true");
        }
        // The inner element carries the same name as the MI_XMLProtocolRequest header.
        String body = "<RequestEnvelope><" + type + ">" + request + "</" + type + "></RequestEnvelope>";
        return m_server.send("POST", "/namedresource", headers, body.getBytes("UTF-8"));
    }

    /** Posts a request and returns the element inside the response envelope. */
    private static Element call(String type, String request) throws Exception
    {
        return call(type, request, false);
    }

    private static Element call(String type, String request, boolean allowFetchSubcontext)
        throws Exception
    {
        WebAppServer.Response res = post(type, "4.0.0", request, allowFetchSubcontext);
        Element envelope = XMLUtils.createSAXBuilder(false).build(
            new ByteArrayInputStream(res.m_body)).getRootElement();
        Element response = (Element) envelope.getChildren().get(0);
        // Holds for success and fault responses alike, so every call checks the header too.
        assertEquals(response.getName(), res.header("MI_XMLProtocolResponse"));
        return response;
    }

    private static Element parse(String xml) throws Exception
    {
        return XMLUtils.createSAXBuilder(false).build(new StringReader(xml)).getRootElement();
    }

    /** Writes an element with its text normalized, as responses come indented. */
    private static String xml(Element e)
    {
        XMLOutputter out = new XMLOutputter();
        // Whitespace is collapsed so indented responses compare equal to compact input, for
        // example " text " against "text".
        out.setTextNormalize(true);
        return out.outputString(e);
    }

    private static String edit(String op, String name, String resource)
    {
        // The Resource element is left out when resource is null, as for unbind, create and
        // destroy.
        return "<Operation>" + op + "</Operation><Name>" + name + "</Name>"
            + (resource == null ? "" : "<Resource>" + resource + "</Resource>");
    }

    @Test
    public void statusPageShowsResourcesFolder() throws Exception
    {
        WebAppServer.Response res = m_server.send("GET", "/namedresource", null, null);
        assertEquals(200, res.m_status);
        // A GET is answered with a status page that shows the path of the resources folder.
        assertTrue(res.text().contains(new File(m_server.getWebappDir(), "resources").getPath()));
    }

    @Test
    public void serverCapabilities() throws Exception
    {
        WebAppServer.Response res = post("ServerCapabilitiesRequest", "4.0.0", "", false);
        assertEquals(200, res.m_status);
        assertEquals("ServerCapabilitiesResponse", res.header("MI_XMLProtocolResponse"));
        assertTrue(res.text().contains("<ResponseEnvelope"));
    }

    @Test
    public void bindFetchRebindListUnbind() throws Exception
    {
        File layers = new File(m_server.getWebappDir(), "resources/layers");
        // The folder exists before binding, and notes.txt is left out of the listing checked
        // below, which holds only cities and rivers.
        layers.mkdir();
        // a file that is not .xml is no resource
        Files.write(new File(layers, "notes.txt").toPath(), "notes".getBytes("UTF-8"));
        String cities = "<MapDefinitionLayer Name=\"cities\"><Param Value=\"x\"/> text </MapDefinitionLayer>";
        call("NamedResourceEditRequest", edit("bind", "/layers/cities", cities));
        call("NamedResourceEditRequest", edit("bind", "/layers/rivers", "<Rivers/>"));

        Element fetched = call("NamedResourceFetchRequest", "<Name>/layers/cities</Name>");
        assertEquals("NamedResourceFetchResponse", fetched.getName());
        // The fetched resource is the first child of Resource, compared to the bound element after
        // normalizing both.
        assertEquals(xml(parse(cities)), xml((Element) fetched.getChild("Resource").getChildren().get(0)));
        // the file keeps the element as it was bound, white space included
        Element stored = parse(new String(Files.readAllBytes(new File(m_server.getWebappDir(),
            "resources/layers/cities.xml").toPath()), "UTF-8"));
        // Compared without normalizing: the stored file keeps " text " exactly as bound.
        assertEquals(new XMLOutputter().outputString(parse(cities)), new XMLOutputter().outputString(stored));

        call("NamedResourceEditRequest", edit("rebind", "/layers/cities", "<Towns/>"));
        fetched = call("NamedResourceFetchRequest", "<Name>/layers/cities</Name>");
        assertEquals("<Resource><Towns /></Resource>", xml(fetched.getChild("Resource")));

        Element list = call("ResourceContextFetchRequest", "<Name>/layers</Name>");
        // Names are listed without the .xml suffix, cities before rivers.
        assertEquals("<ResourceContext><ResourceName>cities</ResourceName><ResourceName>rivers</ResourceName>"
            + "</ResourceContext>", xml(list.getChild("ResourceContext")));

        Element unbound = call("NamedResourceEditRequest", edit("unbind", "/layers/rivers", null));
        assertEquals("NamedResourceEditResponse", unbound.getName());
        // Unbinding deletes the resource's file.
        assertTrue(!new File(m_server.getWebappDir(), "resources/layers/rivers.xml").exists());

        // a context is fetched as a resource only with the allow_fetch_subcontext header
        assertEquals("NamedResourceFaultResponse", call("NamedResourceFetchRequest", "<Name>/layers</Name>").getName());
        // With the header the context comes back wrapped in Resource, now listing only cities
        // since rivers was unbound.
        fetched = call("NamedResourceFetchRequest", "<Name>/layers</Name>", true);
        assertEquals("<Resource><ResourceContext><ResourceName>cities</ResourceName></ResourceContext></Resource>",
            xml(fetched.getChild("Resource")));
    }

    @Test
    public void concurrentFetchesKeepTheirSubcontextSetting() throws Exception
    {
        call("ResourceContextEditRequest", edit("create", "/shared", null));
        byte[] body = ("<RequestEnvelope><NamedResourceFetchRequest><Name>/shared</Name>"
            + "</NamedResourceFetchRequest></RequestEnvelope>").getBytes("UTF-8");
        // a fetch allowed to fetch a context waits for the rest of its body while another one runs
        HttpURLConnection conn = (HttpURLConnection) new URL(m_server.url("/namedresource")).openConnection();
        conn.setRequestProperty("MI_XMLProtocolRequest", "NamedResourceFetchRequest");
        conn.setRequestProperty("MI_XMLProtocolVersion", "4.0.0");
        conn.setRequestProperty("allow_fetch_subcontext", "true");
        conn.setDoOutput(true);
        // A fixed length tells the server how many bytes to wait for, so it holds the first
        // request open until the rest arrives.
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        out.write(body, 0, 1);
        out.flush();
        Thread.sleep(500);
        assertEquals("NamedResourceFaultResponse", call("NamedResourceFetchRequest", "<Name>/shared</Name>").getName());
        out.write(body, 1, body.length - 1);
        out.close();
        assertTrue(new String(conn.getInputStream().readAllBytes(), "UTF-8").contains("<ResourceContext"));
    }

    @Test
    public void createAndDestroySubcontext() throws Exception
    {
        Element created = call("ResourceContextEditRequest", edit("create", "/maps", null));
        assertEquals("ResourceContextEditResponse", created.getName());
        assertTrue(new File(m_server.getWebappDir(), "resources/maps").isDirectory());

        call("ResourceContextEditRequest", edit("destroy", "/maps", null));
        assertTrue(!new File(m_server.getWebappDir(), "resources/maps").exists());
    }

    @Test
    public void faults() throws Exception
    {
        // Fetching an unknown name faults, and the message names it.
        Element fault = call("NamedResourceFetchRequest", "<Name>/missing</Name>");
        assertEquals("NamedResourceFaultResponse", fault.getName());
        assertTrue(fault.getChildText("Message").contains("/missing"));

        call("NamedResourceEditRequest", edit("bind", "/taken", "<A/>"));
        // Binding an existing name faults and leaves the first resource in place.
        fault = call("NamedResourceEditRequest", edit("bind", "/taken", "<B/>"));
        assertEquals("NamedResourceFaultResponse", fault.getName());
        assertEquals("<Resource><A /></Resource>",
            xml(call("NamedResourceFetchRequest", "<Name>/taken</Name>").getChild("Resource")));

        call("ResourceContextEditRequest", edit("create", "/full", null));
        call("NamedResourceEditRequest", edit("bind", "/full/one", "<A/>"));
        // Destroying a context that still holds a resource faults with the context fault type and
        // keeps the file.
        fault = call("ResourceContextEditRequest", edit("destroy", "/full", null));
        assertEquals("ResourceContextFaultResponse", fault.getName());
        assertTrue(new File(m_server.getWebappDir(), "resources/full/one.xml").exists());

        // names may not leave the resources folder
        fault = call("NamedResourceEditRequest", edit("bind", "/../escaped", "<A/>"));
        assertEquals("NamedResourceFaultResponse", fault.getName());
        // escaped.xml would sit beside the resources folder if the name were followed out of it.
        assertTrue(!new File(m_server.getWebappDir(), "escaped.xml").exists());
    }

    @Test
    public void unsupportedTypeOrVersionIsBadRequest() throws Exception
    {
        // A request type the servlet does not serve and an older version are both refused with
        // HTTP 400.
        assertEquals(400, post("MapImageRequest", "4.0.0", "", false).m_status);
        assertEquals(400, post("NamedResourceFetchRequest", "3.0.0", "<Name>/a</Name>", false).m_status);
    }
}
