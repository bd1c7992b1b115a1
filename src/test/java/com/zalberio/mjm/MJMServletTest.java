/*
 * Runs the manager servlet in an embedded web server on a copy of the webapp moved into a
 * temporary directory, after writing dummy client jars, tag library descriptors and a manager.xml
 * into it. Each test builds a request object. send turns it into a POST to /mjm with
 * request-version, request-type and request-caching headers, and for MJMDataIO requests it adds
 * the XML from writeData as the body. post checks the status and the response-type header, then
 * reads the body into the response object it was given. Most tests share m_server; the tests that
 * start their own server on another copy stop it themselves.
 */
package com.zalberio.mjm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalberio.beans.vmapj.MapDefParams;
import com.zalberio.mapdefcontainer.FileMapDefContainer;
import com.zalberio.mjm.client.appbuilder.AppTemplate;
import com.zalberio.mjm.client.appbuilder.WebAppProperties;
import com.zalberio.mjm.io.*;
import com.zalberio.mjm.util.CustomTagLibrary;
import com.zalberio.mjm.util.CustomTagWidget;
import com.zalberio.mjm.util.MJMFileFilter;
import com.zalberio.mjm.util.WebArchive;
import com.zalberio.test.WebAppServer;
import com.zalberio.xmlprot.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job of the manager servlet through Jetty, with requests built
 * by the request classes themselves.
 */
public class MJMServletTest
{
    /**
     * Shared server on m_webapp, started in start and stopped in stop.
     */
    private static WebAppServer m_server;
    /**
     * Webapp directory of m_server; write resolves its paths against it.
     */
    private static File m_webapp;
    /**
     * Root for every copy and every file the tests save, so that paths outside it can be tested.
     */
    private static File m_tmp;

    @BeforeClass
    public static void start() throws Exception
    {
        m_tmp = Files.createTempDirectory("mjm").toFile();
        // Must come before the write calls, which resolve paths against m_webapp.
        m_webapp = webappIn("webapp");
        write("client/base.jar", "jar");
        // The base descriptor uses the 1.1 element names and the mxt one the 1.2 names, so both
        // forms are read.
        write("client/base.tld", tld("1.1", "mapinfo", "mapapp", "com.example.AppTag", ""));
        write("client/mapxtreme/mxt.jar", "jar");
        write("client/mapxtreme/mxt.tld", tld("1.2", "mapxtreme", "layer", "com.example.LayerTag", ""));
        // The replace adds a second tag, router, before the closing taglib.
        write("WEB-INF/partner.tld", tld("1.2", "partner", "worker", "java.lang.Thread",
            "<attribute><name>priority</name></attribute>")
            .replace("</taglib>", "<tag><name>router</name><tag-class>java.lang.Thread</tag-class></tag></taglib>"));
        // Gives worker a priority value of 5 and gives router req_services 4;
        // tagLibrariesOfClientServicesAndManagerXml expects router to be left out. It also allows
        // the single panel a.Panel.
        write("WEB-INF/manager.xml", "<manager><taglib uri=\"/WEB-INF/partner.tld\">"
            + "<widget name=\"worker\"><attribute name=\"priority\" value=\"5\"/></widget>"
            + "<widget name=\"router\" req_services=\"4\"/></taglib>"
            + "<allowed-panels><panel class=\"a.Panel\"/></allowed-panels></manager>");
        // Started only after every file is in place.
        m_server = new WebAppServer(m_webapp);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        m_server.stop();
    }

    /** Copies the webapp into m_tmp, so that m_tmp is the server root that files may be saved in. */
    private static File webappIn(String name) throws Exception
    {
        File webapp = new File(m_tmp, name);
        // Moving the fresh copy places it under m_tmp, so files saved below m_tmp fall inside the
        // server root.
        Files.move(WebAppServer.copyWebapp().toPath(), webapp.toPath());
        return webapp;
    }

    private static String tld(String version, String shortName, String tag, String tagClass,
                              String attributes)
    {
        // Version "1.1" selects the element names shortname and tagclass; any other version uses
        // short-name and tag-class.
        boolean old = version.equals("1.1");
        return "<taglib><" + (old ? "shortname>" : "short-name>") + shortName
            + "</" + (old ? "shortname>" : "short-name>") + "<tag><name>" + tag + "</name><"
            + (old ? "tagclass>" : "tag-class>") + tagClass + "</" + (old ? "tagclass>" : "tag-class>")
            + attributes + "</tag></taglib>";
    }

    private static void write(String path, String text) throws Exception
    {
        File file = new File(m_webapp, path);
        // Creates nested directories such as client/mapxtreme.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static WebAppServer.Response send(WebAppServer server, MJMRequest request,
                                              int caching, String version) throws Exception
    {
        Map headers = new HashMap();
        // request-version is passed through, so badRequestsAreRefused can send an unsupported
        // value.
        headers.put("request-version", version);
        headers.put("request-type", request.getType());
        headers.put("request-caching", String.valueOf(caching));
        // Requests that are not MJMDataIO go with an empty body.
        byte[] body = new byte[0];
        if (request instanceof MJMDataIO)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The body is a UTF-8 document whose root is the request's own writeData element.
            XMLUtils.output(new Document(((MJMDataIO) request).writeData()), out, "UTF-8");
            body = out.toByteArray();
        }
        return server.send("POST", "/mjm", headers, body);
    }

    /** Posts a request and reads the answer into the given response. */
    private static MJMDataIO post(WebAppServer server, MJMRequest request, int caching,
                                  MJMDataIO response) throws Exception
    {
        // Always sends version "100", the one the servlet accepts.
        WebAppServer.Response r = send(server, request, caching, "100");
        assertEquals(r.text(), 200, r.m_status);
        // The response-type header must name the class of the object passed in, so each caller
        // must pick the response type that matches its request.
        assertEquals(response.getClass().getName(), r.header("response-type"));
        response.readData(XMLUtils.createSAXBuilder(false).build(
            new ByteArrayInputStream(r.m_body)).getRootElement());
        return response;
    }

    private static MJMDataIO post(MJMRequest request, MJMDataIO response) throws Exception
    {
        // Caching value 3 is the default for tests that do not care about it.
        return post(m_server, request, 3, response);
    }

    private static String xml(MJMDataIO response) throws Exception
    {
        // Serialises the response back to XML so tests can assert on substrings, with attributes
        // in the form XMLOutputter writes them.
        return new XMLOutputter().outputString(response.writeData());
    }

    @Test
    public void clientPageListsEveryClientArchive() throws Exception
    {
        String page = m_server.send("GET", "/mjm", null, null).text();
        // The archive attribute lists both client jars, comma separated, with their paths relative
        // to the webapp.
        assertTrue(page, page.contains("archive=\"client/base.jar,client/mapxtreme/mxt.jar\""));
    }

    @Test
    public void clientPageNamesTheURLOfEachRequest() throws Exception
    {
        // Uses its own server so that the Host header sent first cannot affect m_server.
        WebAppServer server = new WebAppServer(webappIn("other"));
        Socket socket = new Socket("localhost", new URL(server.url("/")).getPort());
        // A raw HTTP/1.0 request carrying a foreign Host header is the first request this server
        // sees.
        socket.getOutputStream().write("GET /mjm HTTP/1.0\r\nHost: other.example\r\n\r\n".getBytes());
        // Reading to the end ensures the first request has been handled before the normal requests
        // follow.
        socket.getInputStream().readAllBytes();
        socket.close();
        String page = server.send("GET", "/mjm", null, null).text();
        String service = xml(post(server, new FetchServiceRequest(1), 1, new FetchServiceResponse()));
        // Stopped before the asserts so that a failure does not leave the server running.
        server.stop();
        // The page and the service both name the server's own address, not the host from the first
        // request.
        assertTrue(page, page.contains("ems = \"" + server.url("/mjm") + "\""));
        assertTrue(service, service.contains("url=\"" + server.url("/mapxtreme").replace("localhost", "127.0.0.1")));
    }

    @Test
    public void statusPage() throws Exception
    {
        // The debug query answers a status page that lists the init parameters.
        assertTrue(m_server.send("GET", "/mjm?debug", null, null).text().contains("Init Parameters"));
    }

    @Test
    public void serverAndContainerInfoComeFromTheCache() throws Exception
    {
        ServerInfoResponse server = (ServerInfoResponse) post(m_server, new ServerInfoRequest(), 1,
            new ServerInfoResponse());
        assertEquals(System.getProperty("java.version"), server.getJREVersion());
        ContainerInfoResponse container = (ContainerInfoResponse) post(m_server,
            new ContainerInfoRequest(), 1, new ContainerInfoResponse());
        // Compared canonically so that different spellings of the same directory match.
        assertEquals(m_webapp.getCanonicalFile(), new File(container.getContextPath()).getCanonicalFile());
    }

    @Test
    public void fileSystemRequests() throws Exception
    {
        File dir = new File(m_tmp, "files");
        new File(dir, "sub").mkdirs();
        // The upper-case extension checks that the jar filter ignores case.
        String file = new File(dir, "a.JAR").getPath();
        SaveFileResponse saved = (SaveFileResponse) post(new SaveFileRequest(file, "abc".getBytes()),
            new SaveFileResponse());
        assertTrue(xml(saved).contains("status=\"true\""));
        LoadFileResponse loaded = (LoadFileResponse) post(new LoadFileRequest(file), new LoadFileResponse());
        assertEquals("abc", new String(loaded.getInputStream().readAllBytes()));
        assertTrue(((FileExistsResponse) post(new FileExistsRequest(file), new FileExistsResponse())).fileExists());
        assertFalse(((IsDirResponse) post(new IsDirRequest(file), new IsDirResponse())).isDirectory());
        RootDrivesResponse roots = (RootDrivesResponse) post(new RootDrivesRequest(), new RootDrivesResponse());
        assertEquals(File.listRoots()[0].getPath(), roots.getRoots()[0].getPath());
        DirListResponse all = (DirListResponse) post(new DirListRequest(dir.getPath(), null),
            new DirListResponse());
        // The unfiltered listing holds a.JAR and the directory sub.
        assertEquals(2, all.getFiles().length);
        DirListResponse jars = (DirListResponse) post(new DirListRequest(dir.getPath(),
            new MJMFileFilter(new String[] {"jar"}, "Archives", false)), new DirListResponse());
        assertEquals(1, jars.getFiles().length);
        assertFalse(jars.getFiles()[0].isDirectory());
        DirListResponse withDirs = (DirListResponse) post(new DirListRequest(dir.getPath(),
            new MJMFileFilter(new String[] {"txt"}, null)), new DirListResponse());
        // With the txt filter no file matches, but the directory sub is still listed first.
        assertTrue(withDirs.getFiles()[0].isDirectory());
        // A directory that does not exist answers an empty list, not an error.
        assertEquals(0, ((DirListResponse) post(new DirListRequest(new File(dir, "none").getPath(), null),
            new DirListResponse())).getFiles().length);
        // Sits beside m_tmp rather than inside it, so it lies outside the server root.
        File outside = new File(m_tmp.getPath() + "-outside.txt");
        saved = (SaveFileResponse) post(new SaveFileRequest(outside.getPath(), "abc".getBytes()), new SaveFileResponse());
        assertTrue(xml(saved).contains("status=\"false\""));
        // The refused save must not create the file.
        assertFalse(outside.exists());
    }

    @Test
    public void existingApps() throws Exception
    {
        File dir = new File(m_tmp, "apps");
        new File(dir, "ctx").mkdirs();
        new File(dir, "old").mkdirs();
        new File(dir, "old.war").createNewFile();
        ExistingAppsResponse response = (ExistingAppsResponse) post(new ExistingAppsRequest(dir.getPath(), true),
            new ExistingAppsResponse());
        String apps = xml(response);
        // old.war is reported as an archive and ctx as a context directory.
        assertTrue(apps, apps.contains("directory=\"old.war\" context=\"false\""));
        assertTrue(apps, apps.contains("directory=\"ctx\" context=\"true\""));
        // The directory old, which has old.war beside it, is not listed on its own.
        assertFalse(apps, apps.contains("\"old\""));
        // The HashSet lookup finds "OLD.WAR", so WebArchive equality and hashing ignore the case
        // of the name.
        assertTrue(apps, new HashSet(response.getApps()).contains(new WebArchive("OLD.WAR", false)));
    }

    @Test
    public void appTemplatesAreSavedAndFetched() throws Exception
    {
        File dir = new File(m_tmp, "templates");
        AppTemplate template = new AppTemplate();
        template.set(new Element("app_template").setAttribute("name", "basic")
            .addContent(new Element("page").setText("p")));
        // Sent raw because only the status is checked, not a parsed response.
        WebAppServer.Response r = send(m_server, new SaveAppTemplateRequest(template, dir), 3, "100");
        assertEquals(200, r.m_status);
        FetchAppTemplatesResponse fetched = (FetchAppTemplatesResponse) post(
            new FetchAppTemplatesRequest(dir), new FetchAppTemplatesResponse());
        // The fetched template equals the saved one and keeps its page content.
        assertEquals(Arrays.asList(template), fetched.getAppTemplates());
        assertEquals("p", ((AppTemplate) fetched.getAppTemplates().get(0)).toXML().getChildText("page"));
    }

    @Test
    public void servicesAreBuiltFromTheRequestURL() throws Exception
    {
        String mapxtreme = xml(post(m_server, new FetchServiceRequest(1), 1, new FetchServiceResponse()));
        assertTrue(mapxtreme, mapxtreme.contains("url=\"" + m_server.url("/mapxtreme").replace("localhost", "127.0.0.1") + "\""));
        assertTrue(mapxtreme, mapxtreme.contains("<file>mxt.jar</file>"));
        String named = xml(post(m_server, new FetchServiceRequest(8), 1, new FetchServiceResponse()));
        assertTrue(named, named.contains("url=\"" + m_server.url("/namedresource").replace("localhost", "127.0.0.1") + "\""));
        String unknown = xml(post(m_server, new FetchServiceRequest(2), 1, new FetchServiceResponse()));
        // A number with no matching service answers a service element of type 0.
        assertTrue(unknown, unknown.contains("<service type=\"0\" />"));
    }

    @Test
    public void tagLibrariesOfClientServicesAndManagerXml() throws Exception
    {
        FetchTagLibrariesResponse libs = (FetchTagLibrariesResponse) post(m_server,
            new FetchTagLibrariesRequest(), 1, new FetchTagLibrariesResponse());
        String text = xml(libs);
        // The two client descriptors and partner.tld make three libraries.
        assertEquals(text, 3, libs.getCustomTagLibraries().size());
        // base.tld, the 1.1 descriptor, is read with prefix mapinfo and req_services 0.
        assertTrue(text, text.contains("prefix=\"mapinfo\"><widget name=\"mapapp\" class=\"com.example.AppTag\" req_services=\"0\""));
        assertTrue(text, text.contains("class=\"com.example.LayerTag\" req_services=\"1\""));
        // The priority attribute gets the value 5 from manager.xml and is typed int.
        assertTrue(text, text.contains("<name>priority</name><required>false</required><type>int</type><value>5</value>"));
        assertFalse("a widget whose service is missing is left out", text.contains("router"));
        AllowedPanelsResponse panels = (AllowedPanelsResponse) post(m_server, new AllowedPanelsRequest(), 1,
            new AllowedPanelsResponse());
        // The panel list is exactly the one in manager.xml.
        assertEquals(Arrays.asList("a.Panel"), panels.getPanels());
    }

    @Test
    public void tabIsRaster() throws Exception
    {
        File raster = new File(m_tmp, "r.tab");
        File plain = new File(m_tmp, "n.tab");
        // Only the first table declares Type "RASTER"; the second is NATIVE.
        Files.write(raster.toPath(), "!table\n\nDefinition Table\n  File \"r.tif\"\n  Type \"RASTER\"\n".getBytes());
        Files.write(plain.toPath(), "!table\n\nDefinition Table\n  Type NATIVE Charset \"WindowsLatin1\"\n".getBytes());
        assertTrue(((TABIsRasterResponse) post(new TABIsRasterRequest(raster.getPath()), new TABIsRasterResponse())).isRaster());
        assertFalse(((TABIsRasterResponse) post(new TABIsRasterRequest(plain.getPath()), new TABIsRasterResponse())).isRaster());
    }

    @Test
    public void deployAppWritesAWar() throws Exception
    {
        FetchTagLibrariesResponse libs = (FetchTagLibrariesResponse) post(m_server,
            new FetchTagLibrariesRequest(), 1, new FetchTagLibrariesResponse());
        // Index 1 is the mxt library, second in the order the tag library test sees.
        CustomTagLibrary mxt = (CustomTagLibrary) libs.getCustomTagLibraries().get(1);
        WebAppProperties props = new WebAppProperties();
        props.setTitle("Cities & towns");
        props.setWARFile("demo");
        props.setJSPFile("index");
        props.setDirectory(m_tmp.getPath());
        props.setDefaultMapFile("/maps/world.mdf");
        props.setEMSDirectory(m_webapp.getPath());
        List widgets = new ArrayList();
        // The widget is the first tag element of that library's XML.
        widgets.add(new CustomTagWidget(mxt, (Element) mxt.toXML().getChildren().get(0)));
        props.setWidgets(widgets);
        // The double dot in the element names is written out as prefix:tag in the JSP.
        props.setJSPElement(new Element("mapinfo..mapapp").setAttribute("name", "demo")
            .addContent(new Element("mapxtreme..layer")));
        DeployAppResponse deployed = (DeployAppResponse) post(new DeployAppRequest(props), new DeployAppResponse());
        assertTrue(deployed.wasSuccessful());
        ZipFile war = new ZipFile(new File(m_tmp, "demo.war"));
        String jsp = new String(war.getInputStream(war.getEntry("index.jsp")).readAllBytes(), "UTF-8");
        // The ampersand in the title is escaped in the generated page.
        assertTrue(jsp, jsp.contains("<title>Cities &amp; towns</title>"));
        assertTrue(jsp, jsp.contains("<mapinfo:mapapp name=\"demo\"><mapxtreme:layer /></mapinfo:mapapp>"));
        String webXml = new String(war.getInputStream(war.getEntry("WEB-INF/web.xml")).readAllBytes(), "UTF-8");
        // Each client descriptor is copied into WEB-INF/tlds and registered in web.xml.
        assertTrue(webXml, webXml.contains("<taglib-location>/WEB-INF/tlds/mxt.tld</taglib-location>"));
        for (String entry : new String[] {"WEB-INF/lib/base.jar", "WEB-INF/lib/mxt.jar",
                                          "WEB-INF/tlds/base.tld", "WEB-INF/tlds/mxt.tld"})
        {
            assertTrue(entry, war.getEntry(entry) != null);
        }
        war.close();
        // Snapshot of the deployed war, compared after two deployments that must fail.
        byte[] before = Files.readAllBytes(new File(m_tmp, "demo.war").toPath());
        // Setting a map marker URL makes the deployment fail.
        props.setMapMarkerURL("https://mm.example.com/mapmarker");
        assertFalse(((DeployAppResponse) post(new DeployAppRequest(props), new DeployAppResponse())).wasSuccessful());
        props.setMapMarkerURL(null);
        // An unknown server encoding also makes the deployment fail.
        props.setServerEncoding("no-such-encoding");
        assertFalse(((DeployAppResponse) post(new DeployAppRequest(props), new DeployAppResponse())).wasSuccessful());
        // The failed deployments leave the existing war byte for byte unchanged.
        assertTrue(Arrays.equals(before, Files.readAllBytes(new File(m_tmp, "demo.war").toPath())));
    }

    @Test
    public void preferencesAreCachedAndSurviveARestart() throws Exception
    {
        // A separate copy without manager.xml keeps the stored preferences away from m_server.
        File webapp = webappIn("prefs");
        new File(webapp, "WEB-INF/manager.xml").delete();
        WebAppServer server = new WebAppServer(webapp);
        MapPreferencesResponse empty = (MapPreferencesResponse) post(server, new MapPreferencesRequest(), 1,
            new MapPreferencesResponse());
        // Before anything is stored, the directory is null.
        assertEquals(null, empty.getDirectory());
        // The three requests carrying values are posted with caching 2; the reads use 1.
        post(server, new MapPreferencesRequest("/maps", "true", "image/png", null), 2, new MapPreferencesResponse());
        List maps = new ArrayList();
        maps.add(new MapDefParams(new FileMapDefContainer("/maps"), "world"));
        post(server, new RecentMapsRequest(maps), 2, new RecentMapsResponse());
        post(server, new UIPreferencesRequest(new Element("ui").setAttribute("width", "640")), 2,
            new UIPreferencesResponse());
        // The second run reads the same values from a new server on the same directory, so they
        // must have been written to disk.
        for (int run = 0; run < 2; run++)
        {
            MapPreferencesResponse prefs = (MapPreferencesResponse) post(server, new MapPreferencesRequest(), 1,
                new MapPreferencesResponse());
            assertEquals("/maps", prefs.getDirectory());
            assertTrue(prefs.isRemote());
            RecentMapsResponse recent = (RecentMapsResponse) post(server, new RecentMapsRequest(), 1,
                new RecentMapsResponse());
            assertTrue(xml(recent), xml(recent).contains("<recent-map name=\"world\" type=\"file\">"));
            UIPreferencesResponse ui = (UIPreferencesResponse) post(server, new UIPreferencesRequest(), 1,
                new UIPreferencesResponse());
            assertEquals("640", ui.getPreferences().getAttributeValue("width"));
            // Stopped after each run and restarted only after the first, so no server is left
            // running.
            server.stop();
            if (run == 0)
            {
                server = new WebAppServer(webapp);
            }
        }
    }

    @Test
    public void badRequestsAreRefused() throws Exception
    {
        // Version "101" is refused with 400.
        assertEquals(400, send(m_server, new ServerInfoRequest(), 1, "101").m_status);
        Map headers = new HashMap();
        headers.put("request-type", "com.zalberio.mjm.io.NoSuchRequest");
        WebAppServer.Response unknown = m_server.send("POST", "/mjm", headers, new byte[0]);
        assertEquals(400, unknown.m_status);
        // A class name that does not exist fails while reading the request.
        assertTrue(unknown.text(), unknown.text().contains("reading the request"));
        headers.put("request-type", "java.lang.Runtime");
        // java.lang.Runtime is a real class but not a request, and is refused the same way.
        assertEquals(400, m_server.send("POST", "/mjm", headers, new byte[0]).m_status);
        headers.put("request-type", IsDirRequest.class.getName());
        // An unclosed XML body for a valid request type also answers 400.
        assertEquals(400, m_server.send("POST", "/mjm", headers, "<data>".getBytes()).m_status);
        WebAppServer.Response missing = send(m_server, new LoadFileRequest(m_tmp + "/missing"), 3, "100");
        // Loading a missing file passes the reading stage and fails while processing, with 500.
        assertEquals(500, missing.m_status);
        assertTrue(missing.text(), missing.text().contains("processing the request"));
    }
}
