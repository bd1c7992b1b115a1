/*
 * Carries the list of WebArchive entries back to the client. writeData writes one existing_app
 * element per archive, holding its name and context string. readData turns each such element back
 * into a WebArchive.
 */
package com.zalberio.mjm.io;

import com.zalberio.mjm.util.WebArchive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * class used to send back list of webapps on the server to the client
 */

public class ExistingAppsResponse extends MJMResponseImpl
	implements MJMDataIO
{

	private List m_apps = new ArrayList();

	private static final String EXISTING_APP_TAG = "existing_app";
	/**
	 * The attribute is named "directory" but holds the archive or directory name taken from
	 * getName.
	 */
	private static final String NAME_ATTR = "directory";
	private static final String CONTEXT_ATTR = "context";

	public ExistingAppsResponse()
	{
	}

	public ExistingAppsResponse(List apps)
	{
		// Stores the caller's list itself, so later changes by the caller show up here.
		m_apps = apps;
	}

	public List getApps()
	{
		return m_apps;
	}

	public Element writeData() throws JDOMException
	{
		Element data = new Element("data");
		Iterator iter = m_apps.iterator();
		while (iter.hasNext())
		{
			WebArchive webApp = (WebArchive) iter.next();
			Element existingApp = new Element(EXISTING_APP_TAG);
			existingApp.setAttribute(NAME_ATTR, webApp.getName());
			existingApp.setAttribute(CONTEXT_ATTR, webApp.isContext());
			data.addContent(existingApp);
		}
		return data;
	}

	public void readData(Element data) throws JDOMException
	{
		List existingList = data.getChildren(EXISTING_APP_TAG);
		Iterator iter = existingList.iterator();
		while (iter.hasNext())
		{
			Element existing = (Element) iter.next();
			String dir = existing.getAttributeValue(NAME_ATTR);
			String context = existing.getAttributeValue(CONTEXT_ATTR);
			// Entries are appended, so reading into an instance that already holds apps keeps the
			// earlier ones.
			m_apps.add(new WebArchive(dir, context));
		}
	}
}
