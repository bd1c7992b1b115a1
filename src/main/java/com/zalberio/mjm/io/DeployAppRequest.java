/*
 * Builds and deploys a web application archive (WAR) on the server from the fields of this
 * request, and serializes the request's WebAppProperties to XML through writeData. process calls
 * createWarFile, which first gathers source files under the EMS directory through
 * getMapxtremeFiles and addDirectoryContents, copies them into a temporary JAR, then appends a
 * generated JSP and web.xml, and finally renames the temporary file over the old WAR. m_tagLibs is
 * shared state: file gathering fills it, and writeJSP and writeWebXML read it afterwards, so
 * gathering must run first. Failures are logged and reported as a false result rather than thrown.
 */
package com.zalberio.mjm.io;

import com.zalberio.mjm.client.appbuilder.WebAppProperties;
import com.zalberio.mjm.util.CustomTagWidget;
import com.zalberio.xml.XMLWriter;
import com.zalberio.xmlprot.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * <p>Title: com.zalberio.mjm.io.DeployAppRequest</p>
 * <p>Description: Requests the creation and deployment of a mapping application.</p>
 */
public class DeployAppRequest extends MJMRequestImpl
    implements MJMDataIO, ServerSideExtras {
    protected static final String WEB_APP_TAG = "web_app";
    protected static final String WIDGET_TAG = "widget";
    protected static final String TITLE_ATTR = "title";
    protected static final String DESCRIPTION_ATTR = "description";
    protected static final String WAR_NAME_ATTR = "war_name";
    protected static final String JSP_NAME_ATTR = "jsp_name";
    protected static final String DIRECTORY_ATTR = "directory";
    protected static final String USE_FORWARDING_ATTR = "use_forwarding";
    protected static final String FORWARDING_CONTEXT_ATTR = "forwarding_context";
    protected static final String FORWARDING_ALIAS_ATTR = "forwarding_alias";
    protected static final String CUSTOM_LOCATION_ATTR = "custom_location";
    protected static final String TIMEOUT_ATTR = "timeout";
    protected static final String DEFAULT_MAP_ATTR = "default_map";
    /**
     * The value is the widget's required-services bit mask, written as a decimal string.
     */
    protected static final String WIDGET_REQ_ATTR = "req_services";
    protected static final String WIDGET_CLASS_ATTR = "class";
    protected static final String EMS_DIR_ATTR = "ems_directory";
    protected static final String MXT_URL_ATTR = "mapxtreme_url";
    protected static final String MM_URL_ATTR = "mapmarker_url";
    protected static final String ROUTING_URL_ATTR = "routing_url";
    protected static final String SERVER_ENCODING_ATTR = "server_encoding";
    protected static final String WIDGET_PREFIX_ATTR = "widget_prefix";
    protected static final String WIDGET_TLDFILE_ATTR = "widget_tld_file";
    // tag value constants
    protected static final String HANDLER_CLASS =
        "com.zalberio.jsptags.RequestHandler";
    /**
     * getMapxtremeFiles loads this class by reflection and reads each declared field as a static
     * int bit flag; the field's lowercased name picks a subdirectory.
     */
    protected static final String SERVICES_CLASS =
        "com.zalberio.mjm.MJMServiceType";
    // directory constants
    protected static final String DIR_CLIENT = "client";
    /**
     * These directory names are joined with File.separator for source paths on disk and with "/"
     * for entry names inside the archive.
     */
    protected static final String DIR_MAPXTREME = "mapxtreme";
    protected static final String DIR_IMAGES = "images";
    protected static final String DIR_WEB_INF = "WEB-INF";
    protected static final String DIR_JS = "js";
    protected static final String DIR_JSP = "jsp";
    protected static final String DIR_TLDS = "tlds";
    protected static final String DIR_LIB = "lib";

    // DTD constants
    protected static final String DTD_PUBLIC_ID =
        "-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN";
    protected static final String DTD_SYSTEM_ID =
        "http://java.sun.com/j2ee/dtds/web-app_2_2.dtd";

    /**
     * Only writeData reads m_props; createWarFile and its helpers use the plain fields below
     * instead.
     */
    protected WebAppProperties m_props;
    protected String m_title;
    protected String m_description;
    protected String m_jsp;
    /**
     * Base name with no extension; createWarFile appends ".war" for the final file and ".tmp" for
     * the file it builds.
     */
    protected String m_warFile;
    /**
     * Base name; ".jsp" is appended both for the archive entry and for the MapPage init parameter.
     */
    protected String m_jspFile;
    /**
     * Output directory for the archive; a trailing separator is added if it is missing.
     */
    protected String m_directory;
    protected boolean m_bUseForwarding;
    protected String m_forwardingContext;
    protected String m_forwardingAlias;
    protected boolean m_bCustomLocation;
    protected int m_timeout;
    /**
     * Split into a file name and a parent path for init parameters; a bare file name has a null
     * parent.
     */
    protected String m_defaultMapFile;
    /**
     * Root of the source files; its client, images, js and jsp subdirectories are scanned.
     */
    protected String m_EMSDirectory;
    protected String m_mxtURL;
    protected String m_mmURL;
    protected String m_routingURL;
    /**
     * Charset used for the JSP writer and the web.xml bytes; an unsupported name makes writeJSP
     * fail, so web.xml is skipped and the archive is not renamed.
     */
    protected String m_serverEncoding;

    /**
     * Used as the servlet-name and at the end of both url-patterns.
     */
    protected String m_appName; // application name to use as servlet name

    /**
     * Each key becomes taglib URI "/key" and the JSP prefix "key"; only the first TLD found per
     * key is stored. HashMap iteration order is unspecified, so the order of directives and taglib
     * elements may vary.
     */
    protected HashMap m_tagLibs = new HashMap(6); // tag library URI -> tag lib file path
    /**
     * Bit mask of requested services; for example, mask 5 selects the service fields whose values
     * are 1 and 4.
     */
    protected int m_reqServices = 0;
    protected String m_beanNames = ""; // bean names passed as the "Beans" init parameter

    public DeployAppRequest() {
    }

    /**
     * Keeps props for writeData only; the fields createWarFile reads are not set from it here.
     */
    public DeployAppRequest(WebAppProperties props) {
        m_props = props;
    }

    /**
     * Runs the whole build synchronously; because createWarFile catches its own errors, failure
     * shows only as a false result.
     */
    public MJMResponse process() throws Exception {
        return new DeployAppResponse(createWarFile());
    }

    /**
     * Returns true only if the copied files, the JSP and web.xml were all written and the
     * temporary file was renamed to the final WAR path.
     */
    private boolean createWarFile() {
        boolean bSuccess = false;
        JarOutputStream jos = null;
        FileInputStream fileIn = null;
        try {
            // For example, directory "/srv/apps" and WAR name "maps" on Unix give
            // "/srv/apps/maps.war" and "/srv/apps/maps.tmp".
            String warRoot = normalizePath(m_directory) + m_warFile;
            String warPath = warRoot + ".war";
            String tmpPath = warRoot + ".tmp";

            // create manifest for new Jar file
            String manString = "Manifest-Version: 1.0\n";
            // A Manifest parsed from a minimal version line lets JarOutputStream write
            // META-INF/MANIFEST.MF as the first entry.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(manString.getBytes());
            InputStream is = new ByteArrayInputStream(baos.toByteArray());
            Manifest man = new Manifest(is);

            // The archive is built under the .tmp name, so an existing WAR stays in place until
            // every step has succeeded.
            jos = new JarOutputStream(new FileOutputStream(new File(tmpPath)), man);

            // JAR entry names use "/" on every OS; for example, sWEB_INF_LIB becomes
            // "WEB-INF/lib/".
            String sWEB_INF = normalizePathUnix(DIR_WEB_INF);
            String sWEB_INF_LIB = sWEB_INF + normalizePathUnix(DIR_LIB);
            String sWEB_INF_TLDS = sWEB_INF + normalizePathUnix(DIR_TLDS);
            String sJS = normalizePathUnix(DIR_JS);
            String sJSP = normalizePathUnix(DIR_JSP);
            String sIMAGES = normalizePathUnix(DIR_IMAGES);

            File inFile = null;
            String outDirectory;
            String fileName;
            byte[] buffer = new byte[512];
            int bytesRead;

            List mapxtremeFiles = getMapxtremeFiles();
            // Records names already copied, with null values; it is consulted only for .jar files,
            // so when several scanned directories hold a jar of the same name, the first in list
            // order wins. JarOutputStream throws on any other repeated entry name, and the outer
            // catch turns that into failure.
            HashMap map = new HashMap();
            // transfer the specified files
            for (int i = 0; i < mapxtremeFiles.size(); i++) {
                inFile = (File) mapxtremeFiles.get(i);
                fileName = inFile.getName();
                // These suffix checks are case-sensitive, so a name such as "A.JAR" that the
                // case-insensitive filter accepted gets no directory and is skipped.
                outDirectory = null;
                // determine proper output directory based on file extension
                if (fileName.endsWith(".jar")) {
                    outDirectory = sWEB_INF_LIB;
                }
                else if (fileName.endsWith(".tld")) {
                    outDirectory = sWEB_INF_TLDS;
                }
                else if (fileName.endsWith(".js")) {
                    outDirectory = sJS;
                }
                else if (fileName.endsWith(".jsp")) {
                    outDirectory = sJSP;
                }
                else if (fileName.endsWith(".gif") ||
                         fileName.endsWith(".jpg") ||
                         fileName.endsWith(".jpeg")) {
                    outDirectory = sIMAGES;
                }
                // if directory is identified
                // check to see if a file of the same name has been written
                // (don't write jars with the same name twice)
                if (outDirectory != null &&
                    !(fileName.endsWith(".jar") && map.containsKey(fileName))) {
                  // add the entry to the JAR file
                  JarEntry newEntry = new JarEntry(outDirectory + fileName);
                  // Held in a method-level variable so the finally block can close it if copying
                  // throws midway.
                  fileIn = new FileInputStream(inFile);
                  jos.putNextEntry(newEntry);
                  while ( (bytesRead = fileIn.read(buffer)) != -1) {
                      jos.write(buffer, 0, bytesRead);
                  }
                  jos.flush();
                  fileIn.close();
                  // Cleared after closing so the finally block does not close it a second time.
                  fileIn = null;
                  map.put(fileName,null);
                }
            }

            // write out and add JSP
            JarEntry jspEntry = new JarEntry(m_jspFile + ".jsp");
            // The JSP goes at the archive root, matching the MapPage init parameter.
            jos.putNextEntry(jspEntry);
            // writeJSP flushes its writer but does not close it, because closing would also close
            // jos before web.xml is added.
            boolean bWrote = writeJSP(jos);
            jos.flush();

            // web.xml is written only if the JSP succeeded; otherwise bWrote stays false.
            if (bWrote) {
                // add web.xml to JAR
                jspEntry = new JarEntry(sWEB_INF + "web.xml");
                jos.putNextEntry(jspEntry);
                bWrote = writeWebXML(jos);
                jos.flush();
            }

            // Closing writes the archive's central directory, which must happen before the rename;
            // nulling keeps finally from closing it again.
            jos.close();
            jos = null;

            File newWARFile = new File(tmpPath);
            File oldWARFile = new File(warPath);
            // The old WAR is deleted only when both generated entries were written; after a
            // failure the previous WAR and the .tmp file both remain.
            if (bWrote && oldWARFile.exists()) {
                oldWARFile.delete();
            }

            // rename the file when the JSP and web.xml were written
            bSuccess = bWrote && newWARFile.renameTo(oldWARFile);
        }
        catch (Exception e) {
            // Any exception is printed and swallowed, leaving bSuccess false.
            e.printStackTrace();
        }
        finally {
            try {
                if (jos != null) {
                    jos.close();
                }
                if (fileIn != null) {
                    fileIn.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bSuccess;
    }

    /**
     * Scans in a fixed order: base client directory, selected service subdirectories, parents of
     * extra TLDs, then images, js and jsp. createWarFile keeps the first jar of each name, so this
     * order decides which duplicate wins.
     */
    private List getMapxtremeFiles() {
        ArrayList fileList = new ArrayList();
        // files under emsDirectory/client
        String clientDir = normalizePath(m_EMSDirectory) + normalizePath(DIR_CLIENT);
        // TLDs found here are registered in m_tagLibs under the fixed base key passed as fileType.
        addDirectoryContents(fileList, clientDir, new String[] {"jar", "tld"},
                             "mapinfo");

        // creates the List containing File objects of the client folder contents

        ArrayList supportedServices = new ArrayList(); // list of services specified in the application
        // Seeded with the same base key so the later tag-library loop does not rescan the client
        // directory.
        supportedServices.add("mapinfo"); // always include the base libraries
        // add libraries for all supported services specified in application
        try {
            // A field that is not a static int makes getInt throw; the catch below then skips all
            // remaining fields.
            Class service = Class.forName(SERVICES_CLASS);
            Field[] fields = service.getDeclaredFields();
            String dirName;
            int serviceValue;
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                serviceValue = f.getInt(null);
                // Only values 1 to 63 count, and the test passes when the value shares any bit
                // with the mask, so a two-bit value such as 3 matches if either bit 1 or bit 2 is
                // set.
                if (serviceValue > 0 && serviceValue < 64 &&
                    (m_reqServices & serviceValue) > 0) {
                    // For example, a field FOO with value 2 and mask 6 adds the jars and TLDs
                    // under client/foo/.
                    dirName = f.getName().toLowerCase();
                    addDirectoryContents(fileList, clientDir + normalizePath(dirName),
                                         new String[] {"jar", "tld"},
                                         dirName);
                    // add to list of supported services
                    supportedServices.add(dirName);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // in addDirectoryContents only the first discovered tag library is recorded
        // for each feature library; additional tag library files are not included in
        // the tag library section of the web.xml, although the JAR files are included
        // in the deployed library

        // in order to allow tag libraries to be deployed with new features
        // we look in the parent directory of the other recorded TLD files
        for (Iterator i = m_tagLibs.entrySet().iterator(); i.hasNext(); ) {
            // Entries whose key was not scanned as a service get their TLD's parent directory
            // scanned as well. The nested call cannot add a key during iteration, since it stores
            // only under absent keys and this key is already present.
            Map.Entry entry = (Map.Entry)i.next();
            if (!supportedServices.contains((String)entry.getKey())) {
                // if it's not a standard service try to include files
                String path = (String)entry.getValue();
                File tldFile = new File(path);
                String parent = tldFile.getParent();
                // A bare file name has no parent, so it is skipped.
                if (parent != null) {
                    addDirectoryContents(fileList, normalizePath(parent),
                                         new String[] {"jar", "tld"},
                                         (String)entry.getKey());
                }
            }
        }

        // search for .gif, .jpg, etc.
        // images under emsDirectory/images
        addDirectoryContents(fileList,
                             normalizePath(m_EMSDirectory) + normalizePath(DIR_IMAGES),
                             new String[] {"gif", "jpg", "jpeg"}, null);
        // js :: emsDirectory/js
        addDirectoryContents(fileList,
                             normalizePath(m_EMSDirectory) + normalizePath(DIR_JS),
                             new String[] {"js"}, null);
        // jsp :: emsDirectory/jsp
        addDirectoryContents(fileList,
                             normalizePath(m_EMSDirectory) + normalizePath(DIR_JSP),
                             new String[] {"jsp"}, null);
        // The images, js and jsp scans pass a null fileType, so they never register tag libraries.
        return fileList;
    }

    /**
     * Appends every matching file in outerPath, which must already end in a separator because
     * names are appended directly. Names are visited from the end of the array, and since
     * File.list order is unspecified, the TLD registered per key depends on that order.
     */
    private void addDirectoryContents(List fileList,
                                      String outerPath, // subdirectory path
                                      String[] extensions,
                                      String fileType) {
        // list all the files in the directory matching one of the extensions
        String[] files = (new File(outerPath)).list(new StandardFilesFilter(extensions));
        // File.list returns null when the path is missing or not a directory; then nothing is
        // added.
        if (files != null) {
            File file;
            String fileName;
            // create a list with all the files that satisfy any of the filter conditions
            for (int j = files.length; j > 0; j--) {
                fileName = files[j-1];
                file = new File(outerPath + fileName);
                fileList.add(file);
                // only the first tag library found for each type is recorded
                if (fileType != null && fileName.toLowerCase().endsWith(".tld") &&
                    m_tagLibs.get(fileType) == null) {
                    m_tagLibs.put(fileType, outerPath + fileName);
                }
            }
        }
    }

    /**
     * Appends the platform separator if missing, e.g. "/srv/ems" becomes "/srv/ems/"; a null
     * argument throws, which createWarFile turns into failure.
     */
    private String normalizePath(String filename) {
        if (!filename.endsWith(File.separator)) {
            return filename + File.separator;
        }
        else {
            return filename;
        }
    }

    /**
     * Same as normalizePath but always with "/", for JAR entry names.
     */
    private String normalizePathUnix(String filename) {
        if (!filename.endsWith("/")) {
            return filename + "/";
        }
        else {
            return filename;
        }
    }

    // includes necessary TLDs and appends JSP provided by client
    private boolean writeJSP(OutputStream out) {
        // Returns false if any write or the encoding lookup fails; the partly written entry is
        // left in the archive.
        boolean bSuccess = true;
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(out, m_serverEncoding);
            // Each prefix equals its key and each URI is "/key", matching the taglib-uri elements
            // that writeWebXML emits.
            for (Iterator i = m_tagLibs.keySet().iterator(); i.hasNext();) {
                String uri = (String)i.next();
                appendText(writer,
                        "<%@ taglib uri=\"/" + uri + "\" prefix=\"" + uri +
                        "\" %>\n");
            }
            // The declared page charset comes from XMLUtils.getXmlEncoding, independent of
            // m_serverEncoding, which sets how these characters are encoded into bytes.
            appendText(writer,
                       "<%@ page language = \"java\" contentType=\"text/html; charset=" + XMLUtils.getXmlEncoding() + "\" %>\n");
            // The title is escaped for markup; the user JSP in m_jsp is appended below as it
            // stands.
            appendText(writer,
                        "<html><head><title>" +
                        XMLWriter.processXMLReservedChar(m_title) +
                        "</title></head>\n<body>\n");
            if (m_description != null && m_description.length() > 0) {
                appendText(writer, "<h1>" +
                                XMLWriter.processXMLReservedChar(m_description) +
                                "</h1>\n");
            }
            appendText(writer, m_jsp);
            appendText(writer, "\n</body></html>");
        }
        catch (Exception e) {
            e.printStackTrace();
            bSuccess = false;
        }
        finally {
            // Flushing moves buffered characters into jos before the next entry starts; flush
            // errors are ignored.
            if (writer != null) {
                try {
                    writer.flush();
                }
                catch (IOException ioe) {}
            }
        }
        return bSuccess;
    }

    private void appendText(Writer writer, String toWrite) throws IOException {
        writer.write(toWrite);
    }

    /**
     * Elements are added in this order: display-name, description, servlet, servlet mappings,
     * session-config, then taglibs, which is the order the 2.2 web-app DTD expects.
     */
    private boolean writeWebXML(OutputStream out) {
        boolean bSuccess = true;
        try {
            Element rootElem = new Element("web-app");
            // write out display-name, description and servlet
            Element elDispName = new Element("display-name");
            rootElem.addContent(elDispName);
            elDispName.setText(m_title);
            if (m_description != null && m_description.length() > 0) {
                Element elDescription = new Element("description");
                rootElem.addContent(elDescription);
                elDescription.setText(m_description);
            }

            Element servletElem = new Element("servlet");
            rootElem.addContent(servletElem);
            Element servletName = new Element("servlet-name");
            servletElem.addContent(servletName);
            servletName.setText(m_appName);
            Element servletClass = new Element("servlet-class");
            servletElem.addContent(servletClass);
            servletClass.setText(HANDLER_CLASS);
            // write out init parameters now
            servletElem.addContent(createInitParam("Beans", m_beanNames));
            servletElem.addContent(createInitParam("MapPage", m_jspFile + ".jsp"));
            // The three forwarding parameters appear only when forwarding is enabled.
            if (m_bUseForwarding) {
                servletElem.addContent(createInitParam("UseForwarding", "true"));
                servletElem.addContent(createInitParam("ForwardingContext", m_forwardingContext));
                servletElem.addContent(createInitParam("ForwardingAlias", m_forwardingAlias));
            }
            servletElem.addContent(createInitParam("MapXtremeURL", m_mxtURL));
            // For example, "/data/maps/world.map" gives MapFile "world.map" and "/data/maps" for
            // both RemoteMapPath and SaveDirectory.
            File mapFile = new File(m_defaultMapFile);
            servletElem.addContent(createInitParam("MapFile", mapFile.getName()));
            servletElem.addContent(createInitParam("RemoteMapPath", mapFile.getParent()));
            servletElem.addContent(createInitParam("SaveDirectory", mapFile.getParent()));

            // These three values are fixed and do not come from the request.
            servletElem.addContent(createInitParam("MapWidth", "400"));
            servletElem.addContent(createInitParam("MapHeight", "300"));
            servletElem.addContent(createInitParam("ZoomFactor", "2.0"));

            // add MapMarkerURL and RoutingURL after the rest

            if (m_mmURL != null && m_mmURL.length() > 0) {
                // The trimmed value is stored back into the field.
                m_mmURL = m_mmURL.trim();
                if (m_mmURL.startsWith("http://")) {
                    servletElem.addContent(createInitParam("MapMarkerURL", m_mmURL));
                }
                else {
                    // The host runs from index 12 up to the first colon at or after index 11, and
                    // the port is everything after that colon; a missing colon or a shorter string
                    // makes substring throw, and the method returns false.
                    int offset = m_mmURL.indexOf(":", 11);
                    String host = m_mmURL.substring(12, offset);
                    String port = m_mmURL.substring(offset+1);
                    servletElem.addContent(createInitParam("MapMarkerHost", host));
                    servletElem.addContent(createInitParam("MapMarkerPort", port));
                }
            }
            if (m_routingURL != null && m_routingURL.length() > 0) {
                servletElem.addContent(createInitParam("RoutingURL", m_routingURL));
            }
            // startup on load
            Element preload = new Element("load-on-startup");
            // A value of 1 asks the container to load the servlet at startup.
            servletElem.addContent(preload);
            preload.setText("1");

            // servlet mapping
            rootElem.addContent(createServletMapping("/servlet/"));
            // For example, m_appName "maps" maps the servlet at "/servlet/maps" and "/maps".
            rootElem.addContent(createServletMapping("/"));

            Element sessionConfig = new Element("session-config");
            rootElem.addContent(sessionConfig);
            Element sessionTimeout = new Element("session-timeout");
            sessionConfig.addContent(sessionTimeout);
            // The servlet specification reads this value in minutes.
            sessionTimeout.setText((new Integer(m_timeout)).toString());

            Map.Entry entry;
            File libFile;
            for (Iterator i = m_tagLibs.entrySet().iterator(); i.hasNext();) {
                entry = (Map.Entry)i.next();
                // Only the file name is kept, under "/WEB-INF/tlds/", where createWarFile placed
                // the .tld entries; for example, key "foo" with ".../client/foo/foo.tld" gives URI
                // "/foo" and location "/WEB-INF/tlds/foo.tld".
                libFile = new File((String)entry.getValue());
                rootElem.addContent(getTaglibElement("/" + (String)entry.getKey(),
                        "/WEB-INF/tlds/" + libFile.getName()));
            }

            // create a JDOM document
            DocType deployDoctype = new
                    DocType("web-app", DTD_PUBLIC_ID,
                            DTD_SYSTEM_ID);
            // The DOCTYPE carries the DTD constants, and the document is then written with
            // m_serverEncoding.
            Document doc = new Document(rootElem, deployDoctype);

            // output the document to the stream
            XMLUtils.output(doc, out, m_serverEncoding, true);
        }
        catch (Exception e) {
            // Returning false makes createWarFile skip deleting the old WAR and the rename.
            e.printStackTrace();
            bSuccess = false;
        }
        return bSuccess;
    }

    // create an init-parameter element with given name and value
    private Element createInitParam(String name, String value) {
        // Produces a param-name and param-value pair nested in an init-param element.
        Element el = new Element("init-param");
        Element param = new Element("param-name");
        el.addContent(param);
        param.setText(name);
        param = new Element("param-value");
        el.addContent(param);
        param.setText(value);
        return el;
    }

    private Element createServletMapping(String prefix) {
        Element map = new Element("servlet-mapping");
        map.addContent((new Element("servlet-name")).setText(m_appName));
        // The URL pattern is the prefix followed by the application name.
        map.addContent((new Element("url-pattern")).setText(prefix + m_appName));
        return map;
    }

    // create taglib element with given uri and location
    private Element getTaglibElement(String uri, String location) {
        Element taglibElem = new Element("taglib");
        Element uriElem = new Element("taglib-uri");
        taglibElem.addContent(uriElem);
        uriElem.setText(uri);
        Element locationElem = new Element("taglib-location");
        taglibElem.addContent(locationElem);
        locationElem.setText(location);
        return taglibElem;
    }

    // include properties neatly in representation under a "web_app" element
    public Element writeData() throws JDOMException {
        // Mirrors m_props: one web_app element carrying attributes and widget children, followed
        // by a copy of the JSP element.
        Element root = new Element("data");

        Element webApp = new Element(WEB_APP_TAG);
        webApp.setAttribute(TITLE_ATTR, m_props.getTitle());
        webApp.setAttribute(DESCRIPTION_ATTR, m_props.getDescription());
        webApp.setAttribute(WAR_NAME_ATTR, m_props.getWARFile());
        webApp.setAttribute(JSP_NAME_ATTR, m_props.getJSPFile());
        webApp.setAttribute(DIRECTORY_ATTR, m_props.getDirectory());
        // Booleans are written as the strings "true" and "false".
        webApp.setAttribute(USE_FORWARDING_ATTR,
                            m_props.isUseForwarding()?"true":"false");
        webApp.setAttribute(FORWARDING_CONTEXT_ATTR,
                            m_props.getForwardingContext());
        webApp.setAttribute(FORWARDING_ALIAS_ATTR,
                            m_props.getForwardingAlias());
        webApp.setAttribute(CUSTOM_LOCATION_ATTR,
                            m_props.isCustomLocation()?"true":"false");
        webApp.setAttribute(TIMEOUT_ATTR,
                            (new Integer(m_props.getTimeout())).toString());
        webApp.setAttribute(DEFAULT_MAP_ATTR, m_props.getDefaultMapFile());
        webApp.setAttribute(EMS_DIR_ATTR, m_props.getEMSDirectory());
        webApp.setAttribute(MXT_URL_ATTR, m_props.getMapXtremeURL());
        // The two optional URL attributes are left out when null.
        if (m_props.getMapMarkerURL() != null) {
            webApp.setAttribute(MM_URL_ATTR, m_props.getMapMarkerURL());
        }
        if (m_props.getRoutingURL() != null) {
            webApp.setAttribute(ROUTING_URL_ATTR, m_props.getRoutingURL());
        }
        webApp.setAttribute(SERVER_ENCODING_ATTR, m_props.getServerEncoding());

        Element wElem;
        CustomTagWidget widget;
        // Each widget records its tag class, required-services mask, tag-library prefix and TLD
        // path.
        for (Iterator i = m_props.getWidgets().iterator(); i.hasNext(); ) {
            widget = (CustomTagWidget)i.next();
            wElem = new Element(WIDGET_TAG);
            wElem.setAttribute(WIDGET_CLASS_ATTR, widget.getTagClassName());
            wElem.setAttribute(WIDGET_REQ_ATTR,
                                (new Integer(widget.getRequiredServices())).toString());
            wElem.setAttribute(WIDGET_PREFIX_ATTR, widget.getTagLib().getPrefix());
            wElem.setAttribute(WIDGET_TLDFILE_ATTR, widget.getTagLib().getFilePath());
            webApp.addContent(wElem);
        }

        root.addContent(webApp);

        // The JSP element is cloned because it already belongs to m_props, and JDOM refuses to add
        // an element that has a parent to a second tree.
        root.addContent((Element)m_props.getJSPElement().clone());

        return root;
    }

    public void readData(Element data) throws JDOMException {
    }

    /**
     * Inner class, so each instance is bound to the enclosing request.
     */
    class StandardFilesFilter implements FilenameFilter {
        String[] m_extensions = null;

        public StandardFilesFilter(String[] extensions) {
            m_extensions = extensions;
        }

        /**
         * Lowercases the name and checks for a plain suffix with no dot, so "js" also accepts a
         * name like "notjs". The extensions must be given in lowercase to match.
         */
        public boolean accept(File dir,
                              String name) {
            for (int i = 0; i < m_extensions.length; i++) {
                if (name.toLowerCase().endsWith(m_extensions[i])) {
                    return true;
                }
            }
            return false;
        }
    }
}
