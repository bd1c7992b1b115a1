package com.zalberio.mjm.io;

import com.zalberio.beans.vmapj.MapDefParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A <code>MJMRequest</code> for retrieving the list of recent maps,
 * answered with a <code>RecentMapsResponse</code>.
 */
public class RecentMapsRequest extends MJMRequestImpl implements MJMDataIO
{
	private int m_responseCaching;

	private List m_maps;

	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method.
	 */
	public RecentMapsRequest()
	{
		super();

		m_responseCaching = CACHING_ENABLED;
		m_maps = new ArrayList();
	}

	/**
	 * Constructs the class from the given list of maps.
	 * @param maps A list of MapDefParams objects.
	 */
	public RecentMapsRequest(List maps)
	{
		super();

		m_responseCaching = CACHE_WRITE_ONLY;
        m_maps = maps;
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
		return new RecentMapsResponse(m_maps);
    }

	// --------------------------------
    //  XML Writer / Reader
   	// --------------------------------
	public Element writeData() throws JDOMException
	{
		Element dataElement = new Element(MJMDataIO.XML_NAME);
		Element mapsElement = new Element("recent-maps");
		
		if (m_maps != null)
		{
			Iterator it = m_maps.iterator();
			while(it.hasNext())
			{
				MapDefParams map = (MapDefParams)it.next();
				mapsElement.addContent(IOUtils.composeRecentMap(map));
			}
		}
		dataElement.addContent(mapsElement);
		return dataElement;
	}

	public void readData(Element dataElement) throws JDOMException
	{
		Element e = dataElement.getChild("recent-maps");
		if(e != null)
		{
			List mruMapElements = e.getChildren("recent-map");	
			Iterator it = mruMapElements.iterator();
			while(it.hasNext())
			{
				Element mapElement = (Element)it.next();
				m_maps.add(IOUtils.resolveRecentMap(mapElement));
			}	
		}
	}

}
