package com.zalberio.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs a copy of src/main/webapp in Jetty on a free local port, with
 * WEB-INF/web.xml as it ships, and posts requests to it over HTTP.
 */
public class WebAppServer
{
    private final Server m_server;
    private final File m_webappDir;
    private final int m_port;

    /**
     * Copies src/main/webapp to a new temporary folder and starts it.
     *
     * @throws Exception if the webapp does not start
     */
    public WebAppServer() throws Exception
    {
        this(copyWebapp());
    }

    /**
     * Starts the webapp in the given folder.
     *
     * @param webappDir the webapp folder
     * @throws Exception if the webapp does not start
     */
    public WebAppServer(File webappDir) throws Exception
    {
        m_webappDir = webappDir;
        m_server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setResourceBase(webappDir.getPath());
        context.setContextPath("/");
        context.setParentLoaderPriority(true);
        context.setThrowUnavailableOnStartupException(true);
        m_server.setHandler(context);
        m_server.start();
        m_port = ((ServerConnector) m_server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Copies src/main/webapp to a new temporary folder, adds a servlet of
     * the tests to its web.xml and starts it.
     *
     * @param servlet the servlet class
     * @param path the url-pattern of the servlet
     * @return the running server
     * @throws Exception if the webapp does not start
     */
    public static WebAppServer withServlet(Class servlet, String path) throws Exception
    {
        File dir = copyWebapp();
        File webXml = new File(dir, "WEB-INF/web.xml");
        String xml = new String(Files.readAllBytes(webXml.toPath()), "UTF-8");
        xml = xml.replace("</web-app>", "<servlet><servlet-name>test</servlet-name><servlet-class>"
            + servlet.getName() + "</servlet-class></servlet><servlet-mapping><servlet-name>test"
            + "</servlet-name><url-pattern>" + path + "</url-pattern></servlet-mapping></web-app>");
        Files.write(webXml.toPath(), xml.getBytes("UTF-8"));
        return new WebAppServer(dir);
    }

    /**
     * Copies src/main/webapp to a new temporary folder.
     *
     * @return the copy
     * @throws IOException if copying fails
     */
    public static File copyWebapp() throws IOException
    {
        File target = Files.createTempDirectory("webapp").toFile();
        copy(new File("src/main/webapp"), target);
        return target;
    }

    /**
     * Copies the content of a folder into another, recursively.
     *
     * @param from the folder to copy
     * @param to the folder to copy into
     * @throws IOException if copying fails
     */
    private static void copy(File from, File to) throws IOException
    {
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            File copy = new File(to, files[i].getName());
            if (files[i].isDirectory())
            {
                copy.mkdirs();
                copy(files[i], copy);
            }
            else
            {
                Files.copy(files[i].toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Returns the folder the webapp runs from.
     *
     * @return the webapp folder
     */
    public File getWebappDir()
    {
        return m_webappDir;
    }

    /**
     * Returns the URL of a path on this server.
     *
     * @param path a path starting with "/"
     * @return the URL
     */
    public String url(String path)
    {
        return "http://localhost:" + m_port + path;
    }

    /**
     * Stops the server.
     *
     * @throws Exception if stopping fails
     */
    public void stop() throws Exception
    {
        m_server.stop();
    }

    /**
     * Sends a request and reads the answer, whatever its status.
     *
     * @param method "GET" or "POST"
     * @param path the path and query
     * @param headers request headers, or null
     * @param body the body to post, or null
     * @return the answer
     * @throws IOException if the connection fails
     */
    public Response send(String method, String path, Map headers, byte[] body)
        throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
        conn.setRequestMethod(method);
        if (headers != null)
        {
            Iterator it = headers.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                conn.setRequestProperty((String) e.getKey(), (String) e.getValue());
            }
        }
        if (body != null)
        {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        Response response = new Response();
        response.m_status = conn.getResponseCode();
        response.m_contentType = conn.getContentType();
        response.m_connection = conn;
        InputStream in = response.m_status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null)
        {
            in.transferTo(bytes);
            in.close();
        }
        response.m_body = bytes.toByteArray();
        return response;
    }

    /**
     * An HTTP answer.
     */
    public static class Response
    {
        /** The HTTP status. */
        public int m_status;

        /** The Content-Type header, or null. */
        public String m_contentType;

        /** The body, of an error status too. */
        public byte[] m_body;

        private HttpURLConnection m_connection;

        /**
         * Returns the body as UTF-8 text.
         *
         * @return the body text
         */
        public String text()
        {
            return new String(m_body, java.nio.charset.StandardCharsets.UTF_8);
        }

        /**
         * Returns a response header.
         *
         * @param name the header name
         * @return its value, or null
         */
        public String header(String name)
        {
            return m_connection.getHeaderField(name);
        }
    }
}
