/*
 * Asks the server to list a directory, optionally through an MJMFileFilter. writeData sends the
 * path converted by MJMFile.getServerPath, plus the filter's XML when one is set. readData
 * restores the path and the filter. process runs the listing on the receiving side and wraps the
 * result in a DirListResponse.
 */
package com.zalberio.mjm.io;

import com.zalberio.mjm.util.MJMFile;
import com.zalberio.mjm.util.MJMFileFilter;

import java.io.File;

import org.jdom.Element;
import org.jdom.JDOMException;

public class DirListRequest extends MJMRequestImpl
	implements MJMDataIO
{

	private String m_directory;

	private MJMFileFilter m_filter;

	private static final String DIR_TAG = "dir";
	private static final String PATH_ATTR = "path";

	public DirListRequest()
	{
	}

	public DirListRequest(String sDirectory, MJMFileFilter filter)
	{
		this();
		m_directory = sDirectory;
		m_filter = filter;
	}

	public String getDirectory()
	{
		return m_directory;
	}

	public MJMFileFilter getFilter()
	{
		return m_filter;
	}

	/**
	 * super.equals is expected to reject other request types before the cast. Two filters match
	 * when both are null or when they are equal; a null filter never matches a non-null one.
	 */
	public boolean equals(Object o)
	{
		boolean bEquals = super.equals(o);
		if (bEquals)
		{
			DirListRequest that = (DirListRequest) o;
			bEquals = this.getDirectory().equals(that.getDirectory());
			if (bEquals)
			{
				MJMFileFilter thisfilter = this.getFilter();
				MJMFileFilter thatfilter = that.getFilter();
				if (thisfilter != null && thatfilter != null)
				{
					bEquals = thisfilter.equals(thatfilter);
				}
				else if (thisfilter != null || thatfilter != null)
				{
					bEquals = false;
				}
			}
		}
		return bEquals;
	}

	/**
	 * Agrees with equals: a null filter adds nothing, so requests with the same directory and no
	 * filter hash alike.
	 */
	public int hashCode()
	{
		int hash = super.hashCode();
		hash += this.getDirectory().hashCode();
		if (this.getFilter() != null)
		{
			hash += this.getFilter().hashCode();
		}
		return hash;
	}

	public MJMResponse process() throws Exception
	{
		File dirFile = new File(m_directory);
		File[] files;
		if (m_filter == null)
		{
			files = dirFile.listFiles();
		}
		else
		{
			files = dirFile.listFiles(m_filter);
		}
		// listFiles returns null when the path is not a readable directory. Substituting an empty
		// array means the response always holds a non-null list.
		return new DirListResponse(files == null ? new File[0] : files);
	}

	public Element writeData()
		throws JDOMException
	{
		Element data = new Element("data");
		Element dir =
			new Element(DIR_TAG);
		dir.setAttribute(PATH_ATTR, MJMFile.getServerPath(m_directory));
		data.addContent(dir);
		if (m_filter != null)
		{
			data.addContent(m_filter.toXML());
		}
		return data;
	}

	public void readData(Element data) throws JDOMException
	{
		m_directory = data.getChild(DIR_TAG).getAttributeValue(PATH_ATTR);
		Element filter =
			data.getChild("filter");
		// A message without a filter child leaves m_filter as it was, which is null on a freshly
		// constructed instance.
		if (filter != null)
		{
			m_filter = new MJMFileFilter();
			m_filter.set(filter);
		}
	}
}
