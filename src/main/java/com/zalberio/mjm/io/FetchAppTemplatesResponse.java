package com.zalberio.mjm.io;

import com.zalberio.mjm.client.appbuilder.AppTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Carries AppTemplate objects back to the client. writeData appends each template's own XML under
 * data, and readData rebuilds one template from each child element.
 */
public class FetchAppTemplatesResponse extends MJMResponseImpl
	implements MJMDataIO
{

	private List m_templates = new ArrayList();

	public FetchAppTemplatesResponse()
	{
	}

	public FetchAppTemplatesResponse(List templates)
	{
		m_templates = templates;
	}

	public List getAppTemplates()
	{
		return m_templates;
	}

	public Element writeData()
		throws JDOMException
	{
		Element data = new Element("data");
		Iterator iter = m_templates.iterator();
		while (iter.hasNext())
		{
			data.addContent(((AppTemplate) iter.next()).toXML());
		}
		return data;
	}

	public void readData(Element data) throws JDOMException
	{
		// Every child element is treated as a template, whatever its name. Results are appended to
		// the current list.
		Iterator iter = data.getChildren().iterator();
		while (iter.hasNext())
		{
			AppTemplate at = new AppTemplate();
			at.set((Element) iter.next());
			m_templates.add(at);
		}
	}
}
