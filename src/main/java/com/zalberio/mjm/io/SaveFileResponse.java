package com.zalberio.mjm.io;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A class for response to the SaveFileRequest.
 * 
 */
public class SaveFileResponse extends MJMResponseImpl implements MJMDataIO
{
	private static final String RESULT_TAG = "result";
	private static final String RESULT_ATTR = "status";

	boolean m_status;
	
	/**
	 * The default constructor. 
	 * It allows construction of an object from a JDOM element 
	 * by calling the readData method
	 */
	public SaveFileResponse()
	{
	}


	/**
	 * The specific constructor.
	 * <p>
	 * With this constructor the server builds a response 
	 * with results of processing of a corresponding 
	 * SaveFileRequest request.
	 */
	public SaveFileResponse(boolean status)
	{
		m_status = status;
	}
	
	// --------------------------------
    //  J D O M  Writer / Reader
   	// --------------------------------
	public Element writeData() throws JDOMException
	{
		Element dataElement = new Element(MJMDataIO.XML_NAME);

		Element resultElement = new Element(RESULT_TAG);
		resultElement.setAttribute(RESULT_ATTR, m_status?"true":"false");

		dataElement.addContent(resultElement);

		return dataElement;
	}

	public void readData(Element dataElement) throws JDOMException
	{
		m_status = dataElement.getChild(RESULT_TAG).getAttributeValue(RESULT_ATTR).equals("true");
	}

}
