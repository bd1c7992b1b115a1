/*
 * Asks the server for the web applications in a directory, optionally including unpacked context
 * directories. writeData sends the directory, converted by MJMFile.getServerPath, together with
 * the contexts flag. readData restores both. process scans the directory and returns the found
 * applications as WebArchive entries in an ExistingAppsResponse.
 */
package com.zalberio.mjm.io;

import com.zalberio.mjm.util.MJMFile;
import com.zalberio.mjm.util.WebArchive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * class used to get the webapps from the server.
 * requires a request for which webapps, then a response with them
 */

public class ExistingAppsRequest
	extends MJMRequestImpl
	implements MJMDataIO
{
	private static final String EXISTING_APPS_TAG = "existing_apps";
	private static final String DIRECTORY_ATTR = "directory";
	private static final String CONTEXT_ATTR = "contexts";

	public ExistingAppsRequest()
	{
	}

	public ExistingAppsRequest(String sDir, boolean bNamedContext)
	{
		m_directory = sDir;
		m_bContexts = bNamedContext;
	}

	public MJMResponse process() throws Exception
	{
		List vec = new ArrayList();

		// list() returns null when the path is not a directory, which leaves numApps at 0 and
		// gives an empty response.
		String appList[] = (new File(m_directory)).list();
		int numApps = 0;
		if (appList!=null)
			numApps = appList.length;
		for (int i = 0; i < numApps; i++)
		{
			// The first pass collects archives by a case-insensitive .war suffix and marks them
			// with context "false".
			if (appList[i].toLowerCase().endsWith(".war"))
				vec.add(new WebArchive(appList[i], "false"));
		}
		if (m_bContexts)
		{
			for (int i=0; i<numApps; i++)
			{
				// The second pass adds directories with no same-named .war beside them, marked
				// "true". For entries maps.war, maps and demo, the result is maps.war as an
				// archive and demo as a context.
				if ((new File(m_directory,appList[i])).isDirectory() && !((new File(m_directory,appList[i]+".war")).exists()))
					vec.add(new WebArchive(appList[i], "true"));
			}
		}
		return new ExistingAppsResponse(vec);
	}

	public Element writeData() throws JDOMException
	{
		Element data = new Element("data");
		Element existingApps = new Element(EXISTING_APPS_TAG);
		existingApps.setAttribute(DIRECTORY_ATTR, MJMFile.getServerPath(m_directory));
		existingApps.setAttribute(CONTEXT_ATTR, (m_bContexts) ? "true" : "false");
		data.addContent(existingApps);
		return data;
	}

	public void readData(Element data) throws JDOMException
	{
		Element existingApps = data.getChild(EXISTING_APPS_TAG);
		m_directory = existingApps.getAttributeValue(DIRECTORY_ATTR);
		// The contexts attribute must be present, and only "true" enables the second scan.
		m_bContexts = existingApps.getAttributeValue(CONTEXT_ATTR).equals("true") ? true : false;
	}

	//
	// ---- PRIVATE INSTANCE VARIABLES -------------------------------------
	//

	private String m_directory = "";
	/**
	 * Defaults to true, so a default-constructed request includes context directories.
	 */
	private boolean m_bContexts = true;

}
