package com.zalberio.mjm.io;

import com.zalberio.mjm.util.MJMFile;

import java.io.File;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * <code>IsDirRequest</code> asks the server whether a given path
 * is a directory.
 * <p>
 */
public class IsDirRequest extends MJMRequestImpl implements MJMDataIO
{
	private static final String PATH_TAG = "path";

	private String m_path;

	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method
	 */
	public IsDirRequest()
	{
	}

	/**
	 * The specific constructor.
	 * <p>
	 * The specified path is stored for processing.
	 */
	public IsDirRequest(String path)
	{	
		m_path = path;
	}

	public String getPath()
	{
		return m_path;
	}

	public boolean equals(Object obj) 
	{
		boolean bEquals;
		
		bEquals = super.equals(obj);	
		
		if (bEquals)
		{
			IsDirRequest request = (IsDirRequest) obj;
			bEquals = this.getPath().equals(request.getPath());
		}
		return bEquals;
	}

	public int hashCode() 
	{
		return super.hashCode() + this.getPath().hashCode();
	}
	
	// --------------------------------
    //  p r o c e s s
   	// --------------------------------
    public MJMResponse process() throws Exception
    {
		File file = new File(m_path);
		return new IsDirResponse(file.isDirectory()!=false);
    }

	// --------------------------------
    //  J D O M  Writer / Reader
   	// --------------------------------
	public Element writeData() throws JDOMException
	{
		Element dataElement = new Element(MJMDataIO.XML_NAME);
		
		Element pathElement = new Element(PATH_TAG);
		pathElement.setText(MJMFile.getServerPath(m_path));

		dataElement.addContent(pathElement);

		return dataElement;
	}

	public void readData(Element dataElement) throws JDOMException
	{
		m_path = dataElement.getChildText(PATH_TAG);
	}

}
