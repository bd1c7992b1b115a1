package com.zalberio.mjm.io;

import com.zalberio.mjm.util.MJMFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This is a Request Instruction for the MapJava Module. It means that
 * a given file should be opened and read by the server 
 * and return the result as a byte array. 
 * <p>
 * 
 */
public class LoadFileRequest extends MJMRequestImpl implements MJMDataIO
{
	private static final String FILE_TAG = "file";
	private static final String PATH_ATTR = "path";

	private String m_filePath;
	
	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method
	 */
	public LoadFileRequest()
	{
	}

	public LoadFileRequest(String filePath)
	{
		this();
		m_filePath = filePath;
	}

	public String getFilePath()
	{
		return m_filePath;
	}

	public boolean equals(Object obj) 
	{
		boolean bEquals;
		
		bEquals = super.equals(obj);	
		
		if (bEquals)
		{
			LoadFileRequest request = (LoadFileRequest) obj;
			bEquals = this.getFilePath().equals(request.getFilePath());
		}
		return bEquals;
	}

	public int hashCode() 
	{
		return super.hashCode() + this.getFilePath().hashCode();
	}
	
	// --------------------------------
    //  p r o c e s s
   	// --------------------------------
    public MJMResponse process() throws Exception
    {
		File file = new File(m_filePath);
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
		byte[] data;
		try
	    {
	        data = new byte[(int)file.length()];
	        is.read(data);
	    }
	    finally
	    {
	    	try{is.close();} catch (Exception ignore) { }
	        is = null;
	    }
			
 		return new LoadFileResponse(data);
    }

	// --------------------------------
    //  J D O M  Writer / Reader
   	// --------------------------------
	public Element writeData() throws JDOMException
	{
		Element dataElement = new Element(MJMDataIO.XML_NAME);
		
		Element fileElement = new Element(FILE_TAG);
		fileElement.setAttribute(PATH_ATTR, MJMFile.getServerPath(m_filePath));

		dataElement.addContent(fileElement);

		return dataElement;
	}

	public void readData(Element dataElement) throws JDOMException
	{
		m_filePath = dataElement.getChild(FILE_TAG).getAttributeValue(PATH_ATTR);
	}

}
