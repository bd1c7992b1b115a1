package com.zalberio.mjm.io;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 *  Serialize round trip methods
 */
public interface MJMDataIO 
{
	public static final String XML_NAME = "data"; 

	// routines called by both sides of the connection
	// to write/read serialized data from the XML stream.

	public Element writeData() throws JDOMException;
	
	public void   readData(Element data) throws JDOMException;
	
}
