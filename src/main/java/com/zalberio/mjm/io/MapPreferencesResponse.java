package com.zalberio.mjm.io;

import com.zalberio.mjm.util.PreferencesElement;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The response to a <code>MapPreferencesRequest</code>, carrying
 * the map preferences (directory, remote flag, mime type and
 * human readability).
 * 
 */
public class MapPreferencesResponse extends MJMResponseImpl 
	implements MJMDataIO
{
	private PreferencesElement m_prefsElement;


	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method
	 */
	public MapPreferencesResponse()
	{
        m_prefsElement = new PreferencesElement();
	}

	/**
	 * Builds a response from the given preferences element.
	 */
	public MapPreferencesResponse(PreferencesElement prefsElement)
	{
		super();
		m_prefsElement = prefsElement;
	}

	/**
	 * The specific constructor.
	 * <p>
	 * With this constructor the server builds a response 
	 * with results of processing of a corresponding 
	 * MapPreferencesRequest request.
	 */
	public MapPreferencesResponse(String directory,
								  String remote,
								  String mime,
								  String humanReadable)
	{
        super();
		m_prefsElement = new PreferencesElement(directory,
                                                remote,
                                                mime,
                                                humanReadable);
	}

	/**
	 * Retrieves the preferred directory.
	 * 
	 * @return String directory. Returns null if no directory is specified.
	 */
	public String getDirectory()
	{
		return m_prefsElement.getDirectory();
	}

    /**
     * Retrieves the 'remote' tag as a boolean.
     *
     * @return boolean indicating whether the client is remote.
     */
    public boolean isRemote()
    {
        return m_prefsElement.isRemote().equals("true");
    }

	/**
	 * Retrieves the mime type.
	 * 
	 * @return String mime.
	 */
	public String getMime()
	{
		return m_prefsElement.getMime();
	}

	/**
	 * Determines whether the version of the response is to be human readable.
	 * 
	 * @return boolean <code>true</code> if response should be human readable
	 */
	public boolean isHumanReadable()
	{
		String hrStr = m_prefsElement.isHumanReadable();
		return (hrStr == null || Boolean.valueOf(hrStr).booleanValue());
	}


	public PreferencesElement getPreferencesElement()
	{
		return m_prefsElement;
	}
	
	// --------------------------------
    //  XML Writer / Reader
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
