/*
 * Asks the server whether a path exists. writeData sends the name converted by
 * MJMFile.getServerPath, and readData stores the attribute as received. process answers with a
 * FileExistsResponse holding File.exists for that path.
 */
package com.zalberio.mjm.io;

import com.zalberio.mjm.util.MJMFile;

import java.io.File;

import org.jdom.Element;
import org.jdom.JDOMException;

public class FileExistsRequest extends MJMRequestImpl
	implements MJMDataIO
{
	private static final String FILENAME_TAG = "file";
	private static final String FILENAME_ATTR = "filename";

	private String m_fileName;

	public FileExistsRequest() {}

	public FileExistsRequest(String fileName)
	{
		m_fileName = fileName;
	}

	public String getFileName()
	{
		return m_fileName;
	}

	/**
	 * Equality and hashCode both use the file name, which must be non-null for either to work.
	 */
	public boolean equals(Object o)
	{
		boolean bEquals = super.equals(o);
		if (bEquals)
		{
			FileExistsRequest that = (FileExistsRequest) o;
			bEquals = this.getFileName().equals(that.getFileName());
		}
		return bEquals;
	}

	public int hashCode()
	{
		int hash = super.hashCode();
		hash += this.getFileName().hashCode();
		return hash;
	}

	public MJMResponse process() throws Exception
	{
		// A relative name is resolved against the working directory of the process that runs this.
		File fileName = new File(m_fileName);
		return new FileExistsResponse(fileName.exists());
	}

	public Element writeData()
		throws JDOMException
	{
		Element data = new Element("data");
		Element file = new Element(FILENAME_TAG);
		file.setAttribute(FILENAME_ATTR, MJMFile.getServerPath(m_fileName));
		data.addContent(file);
		return data;
	}

	public void readData(Element data) throws JDOMException
	{
		m_fileName = data.getChild(FILENAME_TAG).getAttributeValue(FILENAME_ATTR);
	}
}
