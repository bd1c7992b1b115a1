package com.zalberio.mjm.io;

import com.zalberio.beans.vmapj.MapDefParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The response to a <code>RecentMapsRequest</code>, carrying
 * the list of recent maps.
 * 
 */
public class RecentMapsResponse extends MJMResponseImpl 
	implements MJMDataIO
{
	private List m_maps;

	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method
	 */
	public RecentMapsResponse()
	{
		m_maps = new ArrayList();
	}

	/**
	 * The specific constructor.
	 * <p>
	 * With this constructor the server builds a response 
	 * with results of processing of a corresponding 
	 * RecentMapsRequest request.
	 */
	public RecentMapsResponse(List maps)
	{
        super();
		m_maps = maps;
	}

	/**
	 * @return A list of MapDefParams objects.
	 */
	public List getMaps()
	{
		return m_maps;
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
