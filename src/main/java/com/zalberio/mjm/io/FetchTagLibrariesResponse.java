package com.zalberio.mjm.io;

import com.zalberio.mjm.util.CustomTagLibrary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Carries the list of CustomTagLibrary objects back to the client. writeData appends each
 * library's XML under data. readData rebuilds one library from each taglib child.
 */
public class FetchTagLibrariesResponse extends MJMResponseImpl
	implements MJMDataIO
{

	private static final String TAGLIB_TAG = "taglib";

	private List m_tagLibraries = new ArrayList();

	public FetchTagLibrariesResponse()
	{
	}

	public FetchTagLibrariesResponse(List tagLibraries)
	{
		m_tagLibraries = tagLibraries;
	}

	public List getCustomTagLibraries()
	{
		return m_tagLibraries;
	}

	public Element writeData()
		throws JDOMException
	{
		Element data = new Element("data");
		Iterator iter = m_tagLibraries.iterator();
		while (iter.hasNext())
		{
			data.addContent(((CustomTagLibrary) iter.next()).toXML());
		}
		return data;
	}

	public void readData(Element data) throws JDOMException
	{
		// Only children named taglib are read, and each is appended to the current list rather
		// than replacing it.
		Iterator iter = data.getChildren(TAGLIB_TAG).iterator();
		while (iter.hasNext())
		{
			CustomTagLibrary ctl = new CustomTagLibrary();
			ctl.set((Element) iter.next());
			m_tagLibraries.add(ctl);
		}
	}
}
