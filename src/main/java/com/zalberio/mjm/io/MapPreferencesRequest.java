package com.zalberio.mjm.io;

import com.zalberio.mjm.util.PreferencesElement;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This is a Request Instruction for the MapJava Module that carries
 * the map preferences (directory, remote flag, mime type and
 * human readability) and answers them with a
 * <code>MapPreferencesResponse</code>.
 * 
 */
public class MapPreferencesRequest extends MJMRequestImpl implements MJMDataIO
{
	private int m_responseCaching;

	private PreferencesElement m_prefsElement;

	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method.
	 */
	public MapPreferencesRequest()
	{
		super();

		m_responseCaching = CACHING_ENABLED;
       	m_prefsElement = null;
	}

	/**
	 * Constructs the class from the given preference values.
	 * @param directory The preferred directory.
	 * @param remote Whether the client is remote.
	 * @param mime The mime type.
	 * @param humanReadable Whether the response is to be human readable.
	 */
	public MapPreferencesRequest(String directory,
								 String remote,
								 String mime,
								 String humanReadable)
	{
		super();

		m_responseCaching = CACHE_WRITE_ONLY;
        m_prefsElement = new PreferencesElement(directory,
				 								remote, 
				 								mime, 
												humanReadable);
	}

	/**
	 * Constructs the class from the given preferences element.
	 * @param prefsElement The preferences element to be stored.
	 */
	public MapPreferencesRequest(PreferencesElement prefsElement)
	{
		super();

		m_responseCaching = CACHE_WRITE_ONLY;
        m_prefsElement = prefsElement;
	}

	/**
	 * Returns the response caching parameter (i.e. whether the response 
	 * should be reusable, write-only or disabled).
	 * 
	 * @return The response caching code.
	 */
	public int    getResponseCaching() 
	{
		return m_responseCaching;
	}

	// --------------------------------
    //  p r o c e s s
   	// --------------------------------

	/**
	 * Processes the Request
	 * 
     */
    public MJMResponse process() throws Exception
    {
		return new MapPreferencesResponse(m_prefsElement);
    }

	// --------------------------------
    //  J D O M  Writer / Reader
   	// --------------------------------
	public Element writeData() throws JDOMException
	{
		Element dataElement = new Element(MJMDataIO.XML_NAME);
		
		if (m_prefsElement != null)
		{
			Element element = new PreferencesElement(m_prefsElement);
			dataElement.addContent(element);
		}
		else
		{
			Element element = new Element("preferences");
			dataElement.addContent(element);
		}
		return dataElement;
	}

	public void readData(Element dataElement) throws JDOMException
	{
		Element e = dataElement.getChild("preferences");
        m_prefsElement = new PreferencesElement(e);
	}

}
