/*
 * Carries a directory listing back to the client. writeData writes one file element per entry,
 * holding its path and whether it is a directory. readData rebuilds the array from those elements
 * as MJMFile objects, so the directory flag comes from the message.
 */
package com.zalberio.mjm.io;

import com.zalberio.mjm.util.MJMFile;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class DirListResponse extends MJMResponseImpl
	implements MJMDataIO
{

	/**
	 * Starts as an empty array, so writeData on a default instance writes an empty data element.
	 */
	private File[] m_files = new File[0];

	private static final String FILE_TAG = "file";
	private static final String PATH_ATTR = "path";
	private static final String IS_DIR_ATTR = "isdir";

	public DirListResponse()
	{
	}

	public DirListResponse(File[] files)
	{
		m_files = files;
	}

	public File[] getFiles()
	{
		return m_files;
	}

	public Element  writeData() throws JDOMException
	{
		Element data =
			new Element("data");
		for (int i = 0; i < m_files.length; i++)
		{
			Element file =
				new Element(FILE_TAG);
			file.setAttribute(PATH_ATTR, m_files[i].getPath());
			file.setAttribute(IS_DIR_ATTR, String.valueOf(m_files[i].isDirectory()));
			data.addContent(file);
		}
		return data;
	}

	public void readData(Element data) throws JDOMException
	{
		List fileList = data.getChildren(FILE_TAG);
		m_files = new MJMFile[fileList.size()];
		Iterator iter = fileList.iterator();
		int index = 0;
		while (iter.hasNext())
		{
			Element fileEl = (Element) iter.next();
			String path = fileEl.getAttributeValue(PATH_ATTR);
			// isdir must be present and hold a boolean value, otherwise getAttribute returns null
			// or getBooleanValue throws. Entries keep the order of the file elements.
			boolean isDir = fileEl.getAttribute(IS_DIR_ATTR).getBooleanValue();
			m_files[index++] = new MJMFile(path, isDir);
		}
	}
}
