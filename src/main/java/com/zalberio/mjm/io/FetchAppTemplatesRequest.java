/*
 * Asks the server for application templates stored as .xml files in a directory. writeData sends
 * the directory path as element text, and readData rebuilds the File from it. process parses each
 * matching file into an AppTemplate and returns them all in a FetchAppTemplatesResponse.
 */
package com.zalberio.mjm.io;

import com.zalberio.mjm.client.appbuilder.AppTemplate;
import com.zalberio.mjm.util.MJMFileFilter;
import com.zalberio.xmlprot.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class FetchAppTemplatesRequest extends MJMRequestImpl
	implements MJMDataIO
{

	private static final String TEMPLATE_FILE_EXTENSION = "xml";

	private File m_directory;

	private static final String TEMPLATES_DIR_TAG = "templates_dir";

	public FetchAppTemplatesRequest()
	{
	}

	public FetchAppTemplatesRequest(File dir)
	{
		m_directory = dir;
	}

	public File getDirectory()
	{
		return m_directory;
	}

	/**
	 * Relies on super.equals to confirm the type before casting. Requests are equal when their
	 * directory Files are equal.
	 */
	public boolean equals(Object o)
	{
		boolean bEquals = super.equals(o);
		if (bEquals)
		{
			FetchAppTemplatesRequest that = (FetchAppTemplatesRequest) o;
			bEquals = this.getDirectory().equals(that.getDirectory());
		}
		return bEquals;
	}

	public int hashCode()
	{
		int hash = super.hashCode();
		hash += this.getDirectory().hashCode();
		return hash;
	}

	public MJMResponse process() throws Exception
	{
		List vec = new ArrayList();
		// A directory that does not exist gives an empty template list rather than an error.
		if (m_directory.exists())
		{
			MJMFileFilter filter = new MJMFileFilter(new String[]{TEMPLATE_FILE_EXTENSION}, null, false);
			File[] files = m_directory.listFiles(filter);
			int numFiles = (files == null) ? 0 : files.length;
			SAXBuilder builder = XMLUtils.createSAXBuilder(false);
			for (int i = 0; i < numFiles; i++)
			{
				// A file that fails to parse makes process throw, so no partial list is returned.
				Document doc = builder.build(files[i]);
				AppTemplate appTemplate = new AppTemplate();
				appTemplate.set(doc.getRootElement());
				vec.add(appTemplate);
			}
		}
		return new FetchAppTemplatesResponse(vec);
	}

	public Element writeData()
		throws JDOMException
	{
		Element data = new Element("data");
		Element templatesDir = new Element(TEMPLATES_DIR_TAG);
		templatesDir.setText(m_directory.getPath());
		data.addContent(templatesDir);
		return data;
	}

	public void readData(Element data) throws JDOMException
	{
		// The templates_dir child must be present, because new File(null) throws
		// NullPointerException.
		m_directory = new File (data.getChildText(TEMPLATES_DIR_TAG));
	}
}
