package com.zalberio.mjm.io;

import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The response to a <code>UIPreferencesRequest</code>, carrying the user
 * interface preferences element as the client gave it.
 */
public class UIPreferencesResponse extends MJMResponseImpl
    implements MJMDataIO
{
    private Element m_preferences;

    /**
     * The default constructor.
     * It allows construction of an object from a JDOM element
     * by calling the readData method
     */
    public UIPreferencesResponse()
    {
    }

    /**
     * Builds a response from the given preferences.
     *
     * @param preferences the preferences element, or null
     */
    public UIPreferencesResponse(Element preferences)
    {
        super();
        m_preferences = preferences;
    }

    /**
     * Returns the preferences.
     *
     * @return the preferences element, or null if none were stored
     */
    public Element getPreferences()
    {
        return m_preferences;
    }

    /**
     * Writes a <code>data</code> element holding a copy of the preferences,
     * or nothing when there are none.
     *
     * @return the data element
     */
    public Element writeData() throws JDOMException
    {
        return wrap(m_preferences);
    }

    /**
     * Reads the preferences: the first child of the data element, if any.
     *
     * @param dataElement the data element
     */
    public void readData(Element dataElement) throws JDOMException
    {
        m_preferences = unwrap(dataElement);
    }

    static Element wrap(Element preferences)
    {
        Element dataElement = new Element(MJMDataIO.XML_NAME);
        if (preferences != null)
        {
            dataElement.addContent((Element) preferences.clone());
        }
        return dataElement;
    }

    static Element unwrap(Element dataElement)
    {
        List children = dataElement.getChildren();
        return children.isEmpty() ? null : (Element) ((Element) children.get(0)).clone();
    }
}
