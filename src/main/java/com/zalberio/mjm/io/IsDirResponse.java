package com.zalberio.mjm.io;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The response to an <code>IsDirRequest</code>: whether the requested
 * path is a directory.
 * <p>
 */
public class IsDirResponse extends MJMResponseImpl implements MJMDataIO
{
	private static final String IS_DIR_TAG = "isdir";

	private boolean m_bIsDirectory;

	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method
	 */
	public IsDirResponse()
	{
	}

	/**
	 * The specific constructor.
	 * <p>
	 * Stores whether the requested path is a directory.
	 */
	public IsDirResponse(boolean bIsDir)
	{
		m_bIsDirectory = bIsDir;
	}

	
	public boolean isDirectory()
	{
		return m_bIsDirectory;
	}
	

	// --------------------------------
    //  J D O M  Writer / Reader
   	// --------------------------------
	public Element writeData() throws JDOMException
	{
		Element dataElement = new Element(MJMDataIO.XML_NAME);
		
		Element isDirElement = new Element(IS_DIR_TAG);
		isDirElement.setText(String.valueOf(m_bIsDirectory));

		dataElement.addContent(isDirElement);

		return dataElement;
	}

	public void readData(Element dataElement) throws JDOMException
	{
		m_bIsDirectory = dataElement.getChildText(IS_DIR_TAG).equals("true");
	}

}
