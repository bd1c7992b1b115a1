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
		String osName     = System.getProperty("os.name");
		String osVersion  = System.getProperty("os.version");
		String osArch     = System.getProperty("os.arch");
		char   fileSep    = File.separatorChar;
		String javaHome   = System.getProperty("java.home");
		String javaVersion= System.getProperty("java.version");
		String javaVendor = System.getProperty("java.vendor");
		Locale locale     = Locale.getDefault(); 
		String codePage   = XMLUtils.getXmlEncoding(); 
		
		return 
		 new ServerInfoResponse(osName,
								osVersion,
								osArch,
						        fileSep,
						        javaHome,
						        javaVersion,
						        javaVendor,
						        locale,
						        codePage);
    }

}
