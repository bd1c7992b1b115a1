/*
 * Turns a deploy-application message into the request's fields: the web_app element supplies
 * titles, file names, forwarding, service URLs and the timeout, and the mapinfo..mapapp element is
 * serialised back into JSP text. Each widget child adds its required-service bits and a tag
 * library prefix. Each widget may also name a tag class, which getBeanNames loads to collect bean
 * names. Bean names from all widgets are merged without duplicates into one comma-separated
 * string.
 */
package com.zalberio.mjm.io;

import com.zalberio.jsptags.MITag;
import com.zalberio.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

public class DeployAppRequestSSE
	extends DeployAppRequest
	implements MJMDataIO
{

	/**
	 * Instantiates the tag class of the name passed in and returns its bean names
	 * @return array of bean names for the tag
	 */
	private String[] getBeanNames(String tagClassStr)
	{
		if (tagClassStr == null)
			return null;
		String results[] = null;
		try
		{
			Class tagClass = Class.forName(tagClassStr, false, DeployAppRequestSSE.class.getClassLoader());
			if (MITag.class.isAssignableFrom(tagClass))
			{
				MITag mit = (MITag) tagClass.newInstance();
				results = mit.getBeans();
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return results;
	}

	public void readData(Element data) throws JDOMException
	{
		Element webApp = data.getChild("web_app");
		m_title = webApp.getAttributeValue("title");
		m_description = webApp.getAttributeValue("description");
		// The JSP fragment arrives with its colon written as ".." and quote and angle-bracket
		// characters written as placeholder words. Serialising the element and replacing them
		// restores JSP text such as mapinfo:mapapp name="Demo".
		Element appDef = data.getChild("mapinfo..mapapp");
		if (appDef != null)
		{
			StringWriter sw = new StringWriter();
			XMLOutputter outputter = new XMLOutputter();
			try
			{
				outputter.output(appDef,sw);
				m_jsp = sw.toString();
				m_jsp = StringUtil.replace(m_jsp,"..",":",true);
				m_jsp = StringUtil.replace(m_jsp,"_DOUBLEQOUTE_","\"",true);
				m_jsp = StringUtil.replace(m_jsp,"_LESSTHANBRACKET_","<",true);
				m_jsp = StringUtil.replace(m_jsp,"_GREATERTHANBRACKET_",">",true);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		// Takes the text between the quote after name= and the next quote, so mapinfo:mapapp
		// name="Demo" gives m_appName "Demo".
		String PREFIX = "mapinfo:mapapp name=\"";
		int startPos = m_jsp.indexOf(PREFIX) + PREFIX.length();
		m_appName = m_jsp.substring(startPos,m_jsp.indexOf("\"",startPos));
		m_warFile = webApp.getAttributeValue("war_name");
		m_jspFile = webApp.getAttributeValue("jsp_name");
		m_directory = webApp.getAttributeValue("directory");
		// use_forwarding and custom_location must be present, and only the exact text "true"
		// counts as true. timeout must be an integer string or parseInt throws.
		m_bUseForwarding = webApp.getAttributeValue("use_forwarding").equals("true");
		m_forwardingContext = webApp.getAttributeValue("forwarding_context");
		m_forwardingAlias = webApp.getAttributeValue("forwarding_alias");
		m_bCustomLocation = webApp.getAttributeValue("custom_location").equals("true");
		m_timeout = Integer.parseInt(webApp.getAttributeValue("timeout"));
		m_defaultMapFile = webApp.getAttributeValue("default_map");
		m_EMSDirectory = webApp.getAttributeValue("ems_directory");
		m_mxtURL = webApp.getAttributeValue("mapxtreme_url");
		m_mmURL = webApp.getAttributeValue("mapmarker_url");
		m_routingURL = webApp.getAttributeValue("routing_url");
		m_serverEncoding = webApp.getAttributeValue("server_encoding");
		Iterator widgetIt = webApp.getChildren("widget").iterator();
		// Service requirements are bit flags merged with OR, so widgets needing 1 and 4 give 5.
		// Zero or negative values add nothing.
		m_reqServices = 0;
		HashMap tagBeanNames = new HashMap();
		while (widgetIt.hasNext())
		{
			Element widget = (Element) widgetIt.next();
			// A failure in one widget is printed and the loop moves on, but the rest of that
			// widget is skipped, including its bean names and tag library entry.
			try
			{
				int reqServices =
					Integer.parseInt(widget.getAttributeValue("req_services"));
				if (reqServices > 0)
				{
					m_reqServices |= reqServices;
				}
				String beanNames[] = getBeanNames(widget.getAttributeValue("class"));
				if (beanNames!=null)
				{
					// Keying the map by bean name drops duplicates, so widgets naming "a", "b" and
					// "a" contribute two entries.
					for (int i = beanNames.length; i>0; i--)
						tagBeanNames.put(beanNames[i-1],beanNames[i-1]);
				}
				String prefix = widget.getAttributeValue("widget_prefix");
				String tldFile = widget.getAttributeValue("widget_tld_file");
				m_tagLibs.put(prefix,tldFile);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		m_beanNames = "";
		boolean first = true;
		// first turns false only after each pass, so a comma goes before every later name. The
		// result follows HashMap iteration order, not widget order.
		for (Iterator i = tagBeanNames.values().iterator(); i.hasNext(); first=false)
		{
			String elem = (String) i.next();
			if (elem!=null)
			{
				if (!first)
					m_beanNames += ", ";
				m_beanNames += elem;
			}
		}
	}
}
