package com.zalberio.mjm.io;

import com.zalberio.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The "load file" response to a client.
 * <p>
 * The results are returned as a byte array.
 * <p>
 *
 */
public class LoadFileResponse extends MJMResponseImpl implements MJMDataIO
{
	private byte[] m_data = null;
	
	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method
	 */
	public LoadFileResponse()
	{
	}

	/**
	 * A constructor to use on the server side.
	 * <p>
	 * The constructor receives the byte[] with the file`s data.
	 */
	public LoadFileResponse(byte[] data)
	{
		m_data = data;
	}


	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(m_data);
	}
	
	// --------------------------------
    //  J D O M  Writer / Reader
   	// --------------------------------
	public Element writeData() throws JDOMException
	{
		return new Element(MJMDataIO.XML_NAME).addContent(Base64.encode(m_data));
	}

	public void readData(Element dataElement) throws JDOMException
	{
		m_data = Base64.decode(dataElement.getText());
	}

}
