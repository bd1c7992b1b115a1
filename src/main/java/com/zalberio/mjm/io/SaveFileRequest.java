package com.zalberio.mjm.io;

import com.zalberio.mjm.util.MJMFile;
import com.zalberio.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The class to save a file to the server, inside the folder set by
 * {@link #setRootDirectory(File)}.
 * 
 */
public class SaveFileRequest extends MJMRequestImpl implements MJMDataIO
{
	private static final String FILE_TAG = "file";
	private static final String PATH_ATTR = "path";

	private String m_filePath;
	private byte[] m_data;

	/** The folder that saved files must lie in. */
	private static File m_rootDirectory;
	
	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method
	 */
	public SaveFileRequest()
	{
	}

	public SaveFileRequest(String filePath, byte[] data)
	{
		this();
		m_filePath = filePath;
		m_data = data;
	}

	public String getFilePath()
	{
		return m_filePath;
	}

	public byte[] getData()
	{
		return m_data;
	}

	/**
	 * Sets the folder that saved files must lie in.
	 *
	 * @param dir the folder, the server root of the manager's web application
	 */
	public static void setRootDirectory(File dir)
	{
		m_rootDirectory = dir;
	}
	
	// --------------------------------
    //  p r o c e s s
   	// --------------------------------
    public MJMResponse process() throws Exception
    {
		File file = new File(m_filePath);
		if (!file.getCanonicalFile().toPath().startsWith(m_rootDirectory.getCanonicalFile().toPath()))
		{
			return new SaveFileResponse(false);
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try
		{
			out.write(m_data);	
			out.close();
		}
		finally
		{
			try{out.close();} catch (Exception ignore) { }
		}
			
 		return new SaveFileResponse(true);
    }

	// --------------------------------
    //  J D O M  Writer / Reader
   	// --------------------------------
	public Element writeData() throws JDOMException
	{
		Element fileElement = new Element(FILE_TAG);
		fileElement.setAttribute(PATH_ATTR, MJMFile.getServerPath(m_filePath));
		fileElement.addContent(Base64.encode(m_data));

		Element dataElement = new Element(MJMDataIO.XML_NAME);
		dataElement.addContent(fileElement);

		return dataElement;
	}

	public void readData(Element dataElement) throws JDOMException
	{
		Element e = dataElement.getChild(FILE_TAG);
		m_filePath = e.getAttributeValue(PATH_ATTR); 
		m_data = Base64.decode(e.getText());
	}

	public boolean requiresRead()
	{
		return true;
	}

}
