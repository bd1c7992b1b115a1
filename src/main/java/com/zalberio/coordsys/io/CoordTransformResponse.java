/*
 * Wraps an XML element as a coordinate transform response: either a new empty CRSTransformResponse
 * element, or a supplied element renamed in place.
 */
package com.zalberio.coordsys.io;

import com.zalberio.xml.XMLPersistence;

import org.jdom.Element;
import org.jdom.JDOMException;

public class CoordTransformResponse implements XMLPersistence {
	public static final String CRSTRANSFORMRESPONSE  = "CRSTransformResponse";
	private Element m_response;
	
	public CoordTransformResponse(){
		m_response = new Element(CRSTRANSFORMRESPONSE);
	}
	public CoordTransformResponse(Element e) throws JDOMException{
		set(e);
	}

	/* @see com.zalberio.xml.XMLPersistence#toXML()
	 */
	public Element toXML() {
		return m_response;
	}

	/* @see com.zalberio.xml.XMLPersistence#set(Element)
	 */
	public void set(Element element) throws JDOMException {
		// The caller's element is renamed rather than copied, so the transformed request tree
		// itself becomes the response.
		element.setName(CoordTransformResponse.CRSTRANSFORMRESPONSE);
		m_response = element;

	}

}
