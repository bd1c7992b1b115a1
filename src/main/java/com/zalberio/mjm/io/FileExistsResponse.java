package com.zalberio.mjm.io;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Carries one boolean back to the client: whether the requested file exists. It is written as the
 * validfile attribute of a fileexists element.
 */
public class FileExistsResponse extends MJMResponseImpl
	implements MJMDataIO
{
	private static final String FILE_EXISTS_TAG = "fileexists";
	private static final String FILEEXISTS_ATTR = "validfile";

	private boolean m_bFileExists;

	public FileExistsResponse() {}

	public FileExistsResponse(boolean bFileExists)
	{
		m_bFileExists = bFileExists;
	}

	public boolean fileExists()
	{
		return m_bFileExists;
	}

	public Element writeData()  throws JDOMException
	{
		Element data = new Element("data");
		Element fileExists = new Element(FILE_EXISTS_TAG);
		fileExists.setAttribute(FILEEXISTS_ATTR, m_bFileExists ? "true" : "false");
		data.addContent(fileExists);
		return data;
	}

	public void readData(Element data) throws JDOMException
	{
		// The fileexists element and its validfile attribute must be present. Only "true" reads as
		// true.
		m_bFileExists = data.getChild(FILE_EXISTS_TAG).getAttributeValue(FILEEXISTS_ATTR).equals("true");
	}
}
