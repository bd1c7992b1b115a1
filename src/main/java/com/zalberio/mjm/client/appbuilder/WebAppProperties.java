package com.zalberio.mjm.client.appbuilder;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * The properties of a web application that the application builder
 * deploys: its names, where it goes, the services it talks to, the tag
 * widgets its page uses and the page body. Values that are written as
 * XML attributes default to the empty string.
 */
public class WebAppProperties
{
    private String m_title = "";
    private String m_description = "";
    private String m_warFile = "";
    private String m_jspFile = "";
    private String m_directory = "";
    private boolean m_useForwarding;
    private String m_forwardingContext = "";
    private String m_forwardingAlias = "";
    private boolean m_customLocation;
    private int m_timeout = 30;
    private String m_defaultMapFile = "";
    private String m_emsDirectory = "";
    private String m_mapXtremeURL = "";
    private String m_mapMarkerURL;
    private String m_routingURL;
    private String m_serverEncoding = "UTF-8";
    private List m_widgets = new ArrayList();
    private Element m_jspElement;

    /**
     * Returns the application title.
     *
     * @return the application title
     */
    public String getTitle()
    {
        return m_title;
    }

    /**
     * Sets the application title.
     *
     * @param value the application title
     */
    public void setTitle(String value)
    {
        m_title = value;
    }

    /**
     * Returns the application description.
     *
     * @return the application description
     */
    public String getDescription()
    {
        return m_description;
    }

    /**
     * Sets the application description.
     *
     * @param value the application description
     */
    public void setDescription(String value)
    {
        m_description = value;
    }

    /**
     * Returns the name of the WAR file, without extension.
     *
     * @return the name of the WAR file, without extension
     */
    public String getWARFile()
    {
        return m_warFile;
    }

    /**
     * Sets the name of the WAR file, without extension.
     *
     * @param value the name of the WAR file, without extension
     */
    public void setWARFile(String value)
    {
        m_warFile = value;
    }

    /**
     * Returns the name of the JSP, without extension.
     *
     * @return the name of the JSP, without extension
     */
    public String getJSPFile()
    {
        return m_jspFile;
    }

    /**
     * Sets the name of the JSP, without extension.
     *
     * @param value the name of the JSP, without extension
     */
    public void setJSPFile(String value)
    {
        m_jspFile = value;
    }

    /**
     * Returns the directory the WAR file is written to.
     *
     * @return the directory the WAR file is written to
     */
    public String getDirectory()
    {
        return m_directory;
    }

    /**
     * Sets the directory the WAR file is written to.
     *
     * @param value the directory the WAR file is written to
     */
    public void setDirectory(String value)
    {
        m_directory = value;
    }

    /**
     * Returns whether the application forwards requests.
     *
     * @return whether the application forwards requests
     */
    public boolean isUseForwarding()
    {
        return m_useForwarding;
    }

    /**
     * Sets whether the application forwards requests.
     *
     * @param value whether the application forwards requests
     */
    public void setUseForwarding(boolean value)
    {
        m_useForwarding = value;
    }

    /**
     * Returns the context requests are forwarded to.
     *
     * @return the context requests are forwarded to
     */
    public String getForwardingContext()
    {
        return m_forwardingContext;
    }

    /**
     * Sets the context requests are forwarded to.
     *
     * @param value the context requests are forwarded to
     */
    public void setForwardingContext(String value)
    {
        m_forwardingContext = value;
    }

    /**
     * Returns the alias requests are forwarded to.
     *
     * @return the alias requests are forwarded to
     */
    public String getForwardingAlias()
    {
        return m_forwardingAlias;
    }

    /**
     * Sets the alias requests are forwarded to.
     *
     * @param value the alias requests are forwarded to
     */
    public void setForwardingAlias(String value)
    {
        m_forwardingAlias = value;
    }

    /**
     * Returns whether the WAR goes to a directory of the user's choosing.
     *
     * @return whether the WAR goes to a directory of the user's choosing
     */
    public boolean isCustomLocation()
    {
        return m_customLocation;
    }

    /**
     * Sets whether the WAR goes to a directory of the user's choosing.
     *
     * @param value whether the WAR goes to a directory of the user's choosing
     */
    public void setCustomLocation(boolean value)
    {
        m_customLocation = value;
    }

    /**
     * Returns the session timeout in minutes.
     *
     * @return the session timeout in minutes
     */
    public int getTimeout()
    {
        return m_timeout;
    }

    /**
     * Sets the session timeout in minutes.
     *
     * @param value the session timeout in minutes
     */
    public void setTimeout(int value)
    {
        m_timeout = value;
    }

    /**
     * Returns the path of the map the application opens.
     *
     * @return the path of the map the application opens
     */
    public String getDefaultMapFile()
    {
        return m_defaultMapFile;
    }

    /**
     * Sets the path of the map the application opens.
     *
     * @param value the path of the map the application opens
     */
    public void setDefaultMapFile(String value)
    {
        m_defaultMapFile = value;
    }

    /**
     * Returns the manager's web application directory, which holds client/.
     *
     * @return the manager's web application directory, which holds client/
     */
    public String getEMSDirectory()
    {
        return m_emsDirectory;
    }

    /**
     * Sets the manager's web application directory, which holds client/.
     *
     * @param value the manager's web application directory, which holds client/
     */
    public void setEMSDirectory(String value)
    {
        m_emsDirectory = value;
    }

    /**
     * Returns the URL of the map service.
     *
     * @return the URL of the map service
     */
    public String getMapXtremeURL()
    {
        return m_mapXtremeURL;
    }

    /**
     * Sets the URL of the map service.
     *
     * @param value the URL of the map service
     */
    public void setMapXtremeURL(String value)
    {
        m_mapXtremeURL = value;
    }

    /**
     * Returns the URL of the geocoding service, or null.
     *
     * @return the URL of the geocoding service, or null
     */
    public String getMapMarkerURL()
    {
        return m_mapMarkerURL;
    }

    /**
     * Sets the URL of the geocoding service, or null.
     *
     * @param value the URL of the geocoding service, or null
     */
    public void setMapMarkerURL(String value)
    {
        m_mapMarkerURL = value;
    }

    /**
     * Returns the URL of the routing service, or null.
     *
     * @return the URL of the routing service, or null
     */
    public String getRoutingURL()
    {
        return m_routingURL;
    }

    /**
     * Sets the URL of the routing service, or null.
     *
     * @param value the URL of the routing service, or null
     */
    public void setRoutingURL(String value)
    {
        m_routingURL = value;
    }

    /**
     * Returns the encoding of the server.
     *
     * @return the encoding of the server
     */
    public String getServerEncoding()
    {
        return m_serverEncoding;
    }

    /**
     * Sets the encoding of the server.
     *
     * @param value the encoding of the server
     */
    public void setServerEncoding(String value)
    {
        m_serverEncoding = value;
    }

    /**
     * Returns the {@link com.zalberio.mjm.util.CustomTagWidget}s the page uses.
     *
     * @return the {@link com.zalberio.mjm.util.CustomTagWidget}s the page uses
     */
    public List getWidgets()
    {
        return m_widgets;
    }

    /**
     * Sets the {@link com.zalberio.mjm.util.CustomTagWidget}s the page uses.
     *
     * @param value the {@link com.zalberio.mjm.util.CustomTagWidget}s the page uses
     */
    public void setWidgets(List value)
    {
        m_widgets = value;
    }

    /**
     * Returns the page body element.
     *
     * @return the page body element
     */
    public Element getJSPElement()
    {
        return m_jspElement;
    }

    /**
     * Sets the page body element.
     *
     * @param value the page body element
     */
    public void setJSPElement(Element value)
    {
        m_jspElement = value;
    }
}
