package com.zalberio.mjm.io;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A request of the manager that carries the user interface preferences
 * and answers them with a
 * <code>UIPreferencesResponse</code>. The preferences are an element that
 * the client owns; the server keeps it as it is.
 */
public class UIPreferencesRequest extends MJMRequestImpl implements MJMDataIO
{
    private int m_responseCaching;

    private Element m_preferences;

    /**
     * The default constructor, used to read the stored preferences back.
     * It allows construction of an object from a JDOM element by calling
     * the readData method.
     */
    public UIPreferencesRequest()
    {
        super();
        m_responseCaching = CACHING_ENABLED;
    }

    /**
     * Constructs the request that stores the given preferences.
     *
     * @param preferences the preferences element
     */
    public UIPreferencesRequest(Element preferences)
    {
        super();
        m_responseCaching = CACHE_WRITE_ONLY;
        m_preferences = preferences;
    }

    /**
     * Returns the response caching parameter (i.e. whether the response
     * should be reusable, write-only or disabled).
     *
     * @return the response caching code
     */
    public int getResponseCaching()
    {
        return m_responseCaching;
    }

    /**
     * Processes the request: answers the preferences it carries.
     *
     * @return the response
     */
    public MJMResponse process() throws Exception
    {
        return new UIPreferencesResponse(m_preferences);
    }

    /**
     * Writes a <code>data</code> element holding a copy of the preferences,
     * or nothing when there are none.
     *
     * @return the data element
     */
    public Element writeData() throws JDOMException
    {
        return UIPreferencesResponse.wrap(m_preferences);
    }

    /**
     * Reads the preferences: the first child of the data element, if any.
     *
     * @param dataElement the data element
     */
    public void readData(Element dataElement) throws JDOMException
    {
        m_preferences = UIPreferencesResponse.unwrap(dataElement);
    }
}
