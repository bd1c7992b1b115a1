package com.zalberio.mjm.io;

import com.zalberio.mjm.util.MJMFile;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The response to a <code>RootDrivesRequest</code>, carrying
 * the file system roots of the server.
 * 
 */
public class RootDrivesResponse extends MJMResponseImpl implements MJMDataIO
{
	private static final String ROOT_TAG = "root";

	private File[] m_roots;

	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method
	 */
	public RootDrivesResponse()
	{
		// empty
	}

	/**
	 * The specific constructor.
	 * <p>
	 * With this constructor the server builds a response 
	 * with results of processing of a corresponding 
	 * RootDrivesRequest request.
	 */
	public RootDrivesResponse(File[] roots)
	{
		m_roots = roots;
	}

	public boolean requiresRead()
	{
		return true;
	}

	public File[] getRoots()
	{
		return m_roots;
	}
	
	// --------------------------------
    //  J D O M  Writer / Reader
   	// --------------------------------
	public Element writeData() throws JDOMException
	{
		Element dataElement = new Element(MJMDataIO.XML_NAME);
		if (m_roots != null && m_roots.length != 0)
		{
			Element rootElement = null;

			for (int i = 0; i < m_roots.length; i++)
			{
				rootElement = new Element(ROOT_TAG);
				rootElement.setText(m_roots[i].getPath());
				dataElement.addContent(rootElement);
			}
		}
		return dataElement;
	}

	public void readData(Element dataElement) throws JDOMException
	{
      List rootElements = dataElement.getChildren(ROOT_TAG);
      int num = rootElements.size();
      if (num > 0)
      {
      	 m_roots = new MJMFile[num];
		 int i = 0;
		 Element rootElement = null;
		 Iterator it = rootElements.iterator();
		 while(it.hasNext())
		 {
			rootElement = (Element)it.next();
         	m_roots[i++] = new MJMFile(rootElement.getText(), true);
		 }
      }
	}
}
