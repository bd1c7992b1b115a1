package com.zalberio.dp.conn;

import com.zalberio.util.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;

/**
* A <i>java.util.Properties</i> file which holds the miconnections.properties
* The miconnections.properties file contains all the information necessary 
* for setting up the named connections of a MapInfo java application.
* This allows special DBMS routines and functionality to be exploited under
* a "named" connection. Basically, this style of connection allows custom drivers to be registered
* and managed by a persistence store for connection information.
* The actual connections are made using the <i>jdbc:mipool</i> style 
* of "URL access key".
*
* See for more information:
* <ul>
* <li>
* <i>MIConnectionPool</i> - key parameter concepts of the Factory
* </li>
* <li> {@link com.zalberio.dp.conn.ConnectionFactory}
* </ul>
* The list model methods allow the miconnections.properties file to be edited using a GUI
* application. Note that MIConnectionsProperties is <b>not</b>
* limited to ODBC connections.
*/
public class MIConnectionsProperties
	extends Properties
{
	private static final String PROPERTIES_FILES = "miconnections.properties";
	private static final String HEADER = "MapXtreme Java Database Connections";
	private static final String CONNECTION_KEY = "Connection";

/**
* Load miconnections.properties with the custom "named connections", if any.
* 
*/
        public void load() throws IOException
        {
                // Clearing first means entries removed from the file do not survive a reload.
                clear();
                InputStream in = FileUtilities.getFileAsStream(PROPERTIES_FILES);
                // Without a stream the set stays empty and no exception is raised. A failure on
                // close is ignored.
                if (in != null)
                {
                        try
                        {
                                load(in);
                        }
                        finally
                        {
                                try
                                {
                                        in.close();
                                }
                                catch (IOException ioe)
                                {
                                }
                        }
                }
        }

/**
* Get list of {@link com.zalberio.dp.conn.MIConnectionsDescriptor}
* @throws Exception
* 
* @return all the MIConnectionsDescriptors
*/
	public List getMIConnectionsDescriptors() throws Exception
	{
		List descriptors = new ArrayList();
		int mdCount = 1;
		// Numbering starts at 1 and stops at the first index with no name key. For example,
		// Connection1, Connection2 and Connection4 yield only two descriptors.
		String keyPrefix = "Connection1_";
		String name = getProperty(keyPrefix + MIConnectionsDescriptor.NAME_KEY);
		while (name != null)
		{
			// Each descriptor takes only the keys with its own prefix from the whole set.
			MIConnectionsDescriptor md = new MIConnectionsDescriptor(this, keyPrefix);
			descriptors.add(md);

			mdCount++;
			keyPrefix = "Connection" + mdCount + "_";
			name = getProperty(keyPrefix + MIConnectionsDescriptor.NAME_KEY);
		}

		return descriptors;
	}
	
/**
* Loads the List Model from Properties.
* 
* @param model The DefaultListModel object 
* @throws Exception
*/
	public void initListModel(DefaultListModel model) throws Exception
	{
		// Any earlier entries in the model are dropped.
		model.removeAllElements();

		Iterator iter = getMIConnectionsDescriptors().iterator();
		while (iter.hasNext())
		{
			MIConnectionsDescriptor md = (MIConnectionsDescriptor) iter.next();
			model.addElement(md);
		}
	}

/**
* Replaces the properties with those of the descriptors in the List Model
* 
* @param model The DefaultListModel object 
*/
	public void updateFromListModel(DefaultListModel model)
	{
		// Renumbers from 1 in list order. A deleted entry therefore leaves no gap that would end
		// getMIConnectionsDescriptors early.
		clear();

		for (int i = 0; i < model.size(); i++)
		{
			MIConnectionsDescriptor md = (MIConnectionsDescriptor) model.elementAt(i);
			String keyPrefix = CONNECTION_KEY + (i + 1) + "_";

			Enumeration keys = md.propertyNames();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				String value = md.getProperty(key);
				setProperty(keyPrefix + key, value);
			}
		}
	}

/**
* Save miconnections.properties to directory.
*
* @param dstDir The directory where the properties file is written
* @param model List Model
*
*/
        public void store(String dstDir, DefaultListModel model) throws IOException
        {
                // Any existing file in dstDir is overwritten. The entries come from the model, not
                // from this object's properties.
                File file = new File(dstDir, PROPERTIES_FILES);

                FileOutputStream fos = null;
                BufferedWriter writer = null;

                try
                {
                        fos = new FileOutputStream(file);
                        writer = new BufferedWriter(new OutputStreamWriter(fos));

                        writeLine(writer,"# " + HEADER);
			// Properties.load treats lines starting with '#' as comments, so the header and
			// timestamp are skipped on reading.
			writeLine(writer,"# " + Calendar.getInstance().getTime().toString());

			for( int i = 0; i < model.size(); i++ )
			{
				// separate each entry visually
				writeLine(writer,null);

				MIConnectionsDescriptor md = (MIConnectionsDescriptor)model.elementAt(i);

				// prefix our names with a key so that we can have more than one connection
				String keyPrefix = CONNECTION_KEY + (i+1) + "_";

				// write keys in a preferred order
				Vector primaryKeys = md.getPrimaryKeys();
				for( int j = 0; j < primaryKeys.size(); j++ )
				{
					String key = (String)primaryKeys.elementAt(j);
					String value = md.getProperty(key);
					// writePropertyLine skips keys whose value is null.
					writePropertyLine(writer,keyPrefix+key,value);
				}

				// write special MIPool style custom connection keys
				Vector customKeys = md.getCustomKeys();
				for( int j = 0; j < customKeys.size(); j++ )
				{
					String key = (String)customKeys.elementAt(j);
					String value = md.getProperty(key);
					writePropertyLine(writer,keyPrefix+key,value);
				}
			}

			writer.flush();
                }
                finally
                {
                        // Closing the writer also closes fos; the second close has no further
                        // effect.
                        if (writer != null)
                                writer.close();
                        if (fos != null)
                                fos.close();
                }

	}

        private void writePropertyLine(BufferedWriter writer, String key, String value)
		throws IOException
	{
		if (value != null)
		{
			key = saveConvert(key, true);
			value = saveConvert(value, false);
			writeLine(writer,key + "=" + value);
		}
	}

        // Write errors are thrown on, so store fails instead of leaving a cut file
        private void writeLine(BufferedWriter writer, String s) throws IOException
	{
		if (s != null)
		{
			writer.write(s);
		}

		writer.newLine();
	}

        // Escapes a key or value the way java.util.Properties expects it
        private String saveConvert(String theString, boolean escapeSpace)
	{
		int len = theString.length();
		StringBuffer outBuffer = new StringBuffer(len*2);

		for(int x=0; x<len; x++)
		{
			char aChar = theString.charAt(x);
			switch(aChar)
			{
				case ' ':
					// Keys escape every space, values only a leading one, because Properties.load
					// drops leading whitespace of a value. Key "my key" becomes "my\ key"; value "
					// a b" becomes "\ a b".
					if (x == 0 || escapeSpace) 
						outBuffer.append('\\');

					outBuffer.append(' ');
					break;
				case '\\':outBuffer.append('\\'); outBuffer.append('\\');
					break;
				case '\t':outBuffer.append('\\'); outBuffer.append('t');
					break;
				case '\n':outBuffer.append('\\'); outBuffer.append('n');
					break;
				case '\r':outBuffer.append('\\'); outBuffer.append('r');
					break;
				case '\f':outBuffer.append('\\'); outBuffer.append('f');
					break;
				default:
					if ((aChar < 0x0020) || (aChar > 0x007e))
					{
						outBuffer.append('\\');
						outBuffer.append('u');
						outBuffer.append(toHex((aChar >> 12) & 0xF));
						outBuffer.append(toHex((aChar >>  8) & 0xF));
						outBuffer.append(toHex((aChar >>  4) & 0xF));
						outBuffer.append(toHex( aChar        & 0xF));
					}
					else
					{
						// '=', ':', '#' and '!' are escaped so Properties.load does not read them
						// as separators or comment markers.
						if (specialSaveChars.indexOf(aChar) != -1)
							outBuffer.append('\\');

						outBuffer.append(aChar);
					}
			}
		}

		return outBuffer.toString();
	}

	private static char toHex(int nibble)
	{
		// The mask keeps only the low four bits, so the index is always 0 to 15.
		return hexDigit[(nibble & 0xF)];
	}

        /** A table of hex digits */
        private static final char[] hexDigit = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };

        private static final String specialSaveChars = "=: \t\r\n\f#!";

}
