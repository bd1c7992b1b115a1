package com.zalberio.mjm.io;

import com.zalberio.mjm.client.appbuilder.AppTemplate;
import com.zalberio.mjm.util.MJMFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

/**
 * Class <code>SaveAppTemplateRequest</code> represents a request to save
 * a given AppTemplate to a given location on the server under a file with
 * a predescribed name/extension combination that's derived from a given
 * AppTemplate object itself.
 * 
 */
public class SaveAppTemplateRequest extends MJMRequestImpl implements MJMDataIO
{
	private static final String TEMPLATE_FILE_EXTENSION = "xml";
	private static final String TEMPLATES_DIR_TAG = "templates_dir";

	private AppTemplate m_appTemplate;
	private File m_templatesDir;
	
	/**
	 * The default constructor. It allows construction of an object from a
	 * JDOM element by calling the readData method.
	 */
	public SaveAppTemplateRequest()
	{
		// Usually, it's called so that readData() gets invoked
		// from the same object later.
	}
	

	public SaveAppTemplateRequest(AppTemplate aTemplate, File dir)
	{
		m_appTemplate = aTemplate;
		m_templatesDir = dir;
	}


	public AppTemplate getAppTemplate()
	{
		return m_appTemplate;
	}


	public File getTemplatesDir()
	{
		return m_templatesDir;
	}


	public boolean equals(Object obj)
	{
		boolean bEquals;

		bEquals = super.equals(obj);

		if(bEquals)
		{
			SaveAppTemplateRequest request = (SaveAppTemplateRequest) obj;
			bEquals = this.getAppTemplate().equals(request.getAppTemplate());
		}
		return bEquals;
	}


	public int hashCode()
	{
		return super.hashCode() + this.getAppTemplate().hashCode();
	}


	// --------------------------------
	// p r o c e s s
	// --------------------------------

	/**
	* Saves an AppTemplate under a pre-specified directory using a name/extension
	* combination that's derived from the given AppTemplate object. For example,
	* hashCode(aTemplate) + ".xml".
	*/
	public MJMResponse process() throws 
		Exception
	{
		// Create the target directory
		// if it doesn't exist yet.
		if (!m_templatesDir.exists())
			m_templatesDir.mkdir();

		Exception exc = null;

		String targetFileName =
			(String.valueOf(m_appTemplate.hashCode()) +
				"." +
				TEMPLATE_FILE_EXTENSION);

		FileWriter writer = null;

		try
		{
			writer = new FileWriter(new File(	m_templatesDir,	targetFileName));

			XMLOutputter outputter = new XMLOutputter("  ", true);
			outputter.output(new Document(m_appTemplate.toXML()), writer);
		} 
		catch(Exception e)
		{
			exc = e;
		} 
		finally
		{
			if(writer != null)
			{
				try
				{
					writer.close();
				} 
				catch(IOException ex)
				{
					// Nothing can be done really.
				}
				writer = null;
			}
			if(exc != null)
			{
				throw exc;
			}
		}

		return new MJMResponseImpl(					null,	MJMResponse.STATUS_OK,	"");
	}




	// --------------------------------
	// J D O M Writer / Reader
	// --------------------------------

	public Element writeData() throws JDOMException
	{
		Element dataElement = new Element(MJMDataIO.XML_NAME);

		Element tplDirElement = new Element(TEMPLATES_DIR_TAG);

		tplDirElement.setText(MJMFile.getServerPath(m_templatesDir.getPath()));

		dataElement.addContent(tplDirElement);

		dataElement.addContent(m_appTemplate.toXML());

		return dataElement;
	}


	public void readData(Element dataElement) throws 
		JDOMException
	{
		m_templatesDir =
			new File(dataElement.getChildText(TEMPLATES_DIR_TAG));

		m_appTemplate = new com.zalberio.mjm.client.appbuilder.AppTemplate();


		Element appTemplateElement =			dataElement.getChild("app_template");


		m_appTemplate.set(appTemplateElement);
	}
}
