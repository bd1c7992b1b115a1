package com.zalberio.mjm.io;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * <p>Title: com.zalberio.mjm.io.ContainerInfoResponse</p>
 * <p>Description: Holds server container information.</p>
 */

public class ContainerInfoResponse extends MJMResponseImpl implements
    MJMDataIO {
    private static final String INFO_TAG = "info";
    private static final String API_ATTR = "api";
    private static final String CONTAINER_ATTR = "container";
    private static final String APPS_DIR_ATTR = "apps_dir";
    private static final String CONTEXT_ATTR = "context";

    private String m_api;
    private String m_container;
    private String m_appsDir;
    private String m_contextPath;

    /**
     * Constructor
     */
    public ContainerInfoResponse() {}

    /**
     * Constructor
     * @param api API version
     * @param container Servlet container name
     * @param appsDir Directory in which web applications are stored
     * @param contextPath context path of this client application
     */
    public ContainerInfoResponse(String api, String container,
                                 String appsDir, String contextPath) {
        m_api = api;
        m_container = container;
        m_appsDir = appsDir;
        m_contextPath = contextPath;
    }

    public String getAPIVersion() {
        return m_api;
    }

    public String getContainer() {
        return m_container;
    }

    public String getWebAppsDirectory() {
        return m_appsDir;
    }

    public String getContextPath() {
        return m_contextPath;
    }

    /**
     * Generates the Document to contain the result value
     * @return JDOM Element
     * @throws JDOMException
     */
    public Element writeData() throws JDOMException {
        Element root = new Element("data");

        Element info = new Element(INFO_TAG);
        info.setAttribute(API_ATTR, m_api);
        info.setAttribute(CONTAINER_ATTR, m_container);
        info.setAttribute(APPS_DIR_ATTR, m_appsDir);
        info.setAttribute(CONTEXT_ATTR, m_contextPath);
        root.addContent(info);

        return root;
    }

    public void readData(Element data) throws JDOMException {
        Element infoOut = data.getChild(INFO_TAG);
        m_api = infoOut.getAttributeValue(API_ATTR);
        m_container = infoOut.getAttributeValue(CONTAINER_ATTR);
        m_appsDir = infoOut.getAttributeValue(APPS_DIR_ATTR);
        m_contextPath = infoOut.getAttributeValue(CONTEXT_ATTR);
    }
}
