/*
 * Asks the server for the service of a given integer type; the type travels as the type attribute
 * of a service element. process finds the name of the constant with that value in the services
 * class, logs an error naming it, and returns a response holding a new MJMService.
 */
package com.zalberio.mjm.io;

import com.zalberio.mapj.MXJLog;
import com.zalberio.mjm.MJMService;

import java.lang.reflect.Field;

import org.jdom.Element;
import org.jdom.JDOMException;

public class FetchServiceRequest extends ServerSideRequest
	implements MJMDataIO
{
	private static final String SERVICE_TAG = "service";
	private static final String TYPE_ATTR = "type";

	private static final String SERVICES_CLASS = "com.zalberio.mjm.MJMServiceType";

	private int m_serviceType;

	public FetchServiceRequest()
	{
	}

	public FetchServiceRequest(int serviceType)
	{
		m_serviceType = serviceType;
	}

	public int getServiceType()
	{
		return m_serviceType;
	}


	public MJMResponse process() throws Exception
	{
		// find the name of the constant holding the requested service type
		String svcName = "";
		// Every declared field is read with getInt(null), so each must be static and readable as
		// an int or the call throws. The first match wins, and its name is lowercased for the log.
		// With no match, svcName stays empty.
		Class servicesClass = Class.forName(SERVICES_CLASS);
		Field[] fields = servicesClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
		{
			Field field = fields[i];
			int type = field.getInt(null);
			if (type == m_serviceType)
			{
				svcName = field.getName().toLowerCase();
				break;
			}
		}
		if (MXJLog.getLog().isErrorEnabled())
			MXJLog.getLog().error("No service URL specified in web.xml for '" + svcName +"'");
		return new FetchServiceResponse(new MJMService());
	}

	public boolean equals(Object o)
	{
		boolean bEquals = super.equals(o);
		if (bEquals)
		{
			FetchServiceRequest that = (FetchServiceRequest) o;
			// Two requests are equal when their service types match, and hashCode adds the same
			// type value so it agrees with equals.
			bEquals = (this.getServiceType() == that.getServiceType());
		}
		return bEquals;
	}

	public int hashCode()
	{
		int hash = super.hashCode();
		hash += this.getServiceType();
		return hash;
	}

	public Element writeData() throws JDOMException
	{
		Element data = new Element("data");
		Element svc = new Element(SERVICE_TAG);
		svc.setAttribute(TYPE_ATTR, String.valueOf(m_serviceType));
		data.addContent(svc);
		return data;
	}

	public void readData(Element data) throws JDOMException
	{
		m_serviceType = Integer.parseInt(data.getChild(SERVICE_TAG).getAttributeValue(TYPE_ATTR));
	}
}
