package com.zalberio.mjm.io;

import com.zalberio.xmlprot.XMLUtils;

import java.io.File;
import java.util.Locale;

/**
 * This is a Reqeust Instruction for the MapJava Module. It means that
 * the Client should extract from the server info: OS name/version/architecture,
 * file separator, Java home/version/vendor, default locale and XML encoding. 
 * <p>
 */
public class ServerInfoRequest extends ServerSideRequest
{
	/**
	 * Processes the Request
	 * 
     */
    public MJMResponse process() throws Exception
    {
		String m_osName     = System.getProperty("os.name");
		String m_osVersion  = System.getProperty("os.version");
		String m_osArch     = System.getProperty("os.arch");
		char   m_fileSep    = File.separatorChar;
		String m_javaHome   = System.getProperty("java.home");
		String m_javaVersion= System.getProperty("java.version");
		String m_javaVendor = System.getProperty("java.vendor");
		Locale m_locale     = Locale.getDefault(); 
		String m_codePage   = XMLUtils.getXmlEncoding(); 
		
		return 
		 new ServerInfoResponse(m_osName,
								m_osVersion,
								m_osArch,
						        m_fileSep,
						        m_javaHome,
						        m_javaVersion,
						        m_javaVendor,
						        m_locale,
						        m_codePage);
    }

}
