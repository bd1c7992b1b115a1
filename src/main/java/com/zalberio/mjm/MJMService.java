package com.zalberio.mjm;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;

/**
 * A service known to the manager: its type (one of the
 * {@link MJMServiceType} constants), its URL, the client archives of its
 * client/ sub-folder and its tag library descriptor. A service of type 0
 * is the empty service.
 */
public class MJMService
{
    private static final String SERVICE_TAG = "service";
    private static final String TYPE_ATTR = "type";
    private static final String URL_ATTR = "url";
    private static final String FILE_TAG = "file";
    private static final String TLD_TAG = "tld";

    private int m_type;
    private String m_url;
    private File[] m_clientFiles = new File[0];
    private File m_tld;

    /**
     * Creates the empty service, to be filled by {@link #set(Element)}.
     */
    public MJMService()
    {
    }

    /**
     * Creates a service.
     *
     * @param type        the service type
     * @param url         the URL of the service
     * @param clientFiles its client archives, or null if it has none
     * @param tld         its tag library descriptor, or null
     */
    public MJMService(int type, String url, File[] clientFiles, File tld)
    {
        m_type = type;
        m_url = url;
        if (clientFiles != null)
        {
            m_clientFiles = clientFiles;
        }
        m_tld = tld;
    }

    /**
     * Returns the tag library descriptor of the service.
     *
     * @return the descriptor file, or null if the service has none
     */
    public File getTLD()
    {
        return m_tld;
    }

    /**
     * Writes the service as a <code>service</code> element.
     *
     * @return the element
     */
    public Element toXML()
    {
        Element service = new Element(SERVICE_TAG);
        service.setAttribute(TYPE_ATTR, String.valueOf(m_type));
        if (m_url != null)
        {
            service.setAttribute(URL_ATTR, m_url);
        }
        for (int i = 0; i < m_clientFiles.length; i++)
        {
            service.addContent(new Element(FILE_TAG).setText(
                m_clientFiles[i].getName()));
        }
        if (m_tld != null)
        {
            service.addContent(new Element(TLD_TAG).setText(m_tld.getPath()));
        }
        return service;
    }

    /**
     * Reads the service from an element written by {@link #toXML()}.
     *
     * @param service the <code>service</code> element
     */
    public void set(Element service)
    {
        m_type = Integer.parseInt(service.getAttributeValue(TYPE_ATTR));
        m_url = service.getAttributeValue(URL_ATTR);
        m_clientFiles = new File[service.getChildren(FILE_TAG).size()];
        int i = 0;
        for (Iterator it = service.getChildren(FILE_TAG).iterator(); it.hasNext();)
        {
            m_clientFiles[i++] = new File(((Element) it.next()).getText());
        }
        String tld = service.getChildText(TLD_TAG);
        m_tld = tld == null ? null : new File(tld);
    }
}
