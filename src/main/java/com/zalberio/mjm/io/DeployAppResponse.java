/*
 * Carries a single success flag back to the client. It is written as the text of a success element
 * under data, and read back from that element.
 */
package com.zalberio.mjm.io;

import org.jdom.Element;
import org.jdom.JDOMException;

public class DeployAppResponse
	extends MJMResponseImpl
	implements MJMDataIO

{
	private boolean m_bSuccess = false;

	private static final String SUCCESS_TAG = "success";

	public DeployAppResponse() {}

	public DeployAppResponse(boolean bSuccess)
	{
		m_bSuccess = bSuccess;
	}

	public boolean wasSuccessful()
	{
		return m_bSuccess;
	}

	public Element writeData()  throws JDOMException
	{
		Element data = new Element("data");
		Element success = new Element(SUCCESS_TAG);
		success.setText(m_bSuccess ? "true" : "false");
		data.addContent(success);
		return data;
	}
	public void readData(Element data) throws JDOMException
	{
		// The success child must exist. Any text other than the exact "true" reads as false.
		m_bSuccess = data.getChild(SUCCESS_TAG).getText().equals("true");
	}
}
