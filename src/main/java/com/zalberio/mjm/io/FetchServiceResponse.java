package com.zalberio.mjm.io;

import com.zalberio.mjm.MJMService;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Carries one MJMService back to the client. It is written through the service's toXML and read
 * from a service child element.
 */
public class FetchServiceResponse extends MJMResponseImpl
	implements MJMDataIO
{
	private static final String SERVICE_TAG = "service";

	private MJMService m_service;

	public FetchServiceResponse()
	{
	}

	public FetchServiceResponse(MJMService service)
	{
		m_service = service;
	}

	public MJMService getService()
	{
		return m_service;
	}

	public Element writeData() throws JDOMException
	{
		Element data = new Element("data");
		// m_service is null after the no-argument constructor, so writeData needs the
		// service-taking constructor or a prior readData.
		data.addContent(m_service.toXML());
		return data;
	}

	public void readData(Element data) throws JDOMException
	{
		m_service = new MJMService();
		m_service.set(data.getChild(SERVICE_TAG));
	}
}
