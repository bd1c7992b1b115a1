package com.zalberio.mjm.io;

import java.util.Locale;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The ServerInfoResponse class is returned by a MapInfo MapXtremeServer when
 * responding to a MJMRequest used to obtain information about the underlying
 * server.
 * <p/>
 * Currently, the following information is provided:
 * <ul>
 * <li>operating system information</li>
 * <li>JVM vendor and version</li>
 * <li>the <i>default</i> locale for the server.  i.e. the locale that a Java
 * String is instantiated in should no locale argument be provided</li>
 * </ul>
 */
public class ServerInfoResponse extends MJMResponseImpl implements MJMDataIO {

    /*
     *  Tags to support data reading and writting.
     */
    private static final String OS_TAG = "os";
    private static final String NAME_ATTR = "name";
    private static final String VER_ATTR = "ver";
    private static final String ARCH_ATTR = "arch";
    private static final String SEP_ATTR = "separator";
    
    private static final String JAVA_TAG = "java";
    private static final String HOME_ATTR = "home";
    private static final String VENDOR_ATTR = "vendor";
    
    private static final String LOCALE_TAG = "locale";
    private static final String LANG_ATTR = "language";
    private static final String COUNTRY_ATTR = "country";
    private static final String VARIANT_ATTR = "variant";

    private static final String ENCODING_TAG = "encoding";
    
    private String      m_osName;
    private String      m_osVersion;
    private String      m_osArchitecture;
    private char        m_separatorChar;
    private String      m_javaHome;
    private String      m_jreVersion;
    private String      m_jreVendor;
    private Locale      m_locale;
    private String      m_encoding;

    /**
     *  Constructor for when object will be instantiated then populated via calling readData().
     */
    public ServerInfoResponse() { }

    
    /**
     *  Constructor to create an object with data arguments for data method
     *  calling.
     * @param osName
     *               name of operating system.
     * @param osVersion
     *               version of operating system.
     * @param osArchitecture
     *               architecture of operating system. e.g. x86.
     * @param separatorChar
     *               platform-specific filesystem separator character
     * @param javaHome
     *               path to "java-home/jre" directory.
     * @param jreVersion
     *               version of the JRE.
     * @param jreVendor
     *               vendor of the JRE.
     * @param locale
     *               the default locale for the operating system. i.e. this is
     *               the locale that a Java String will be initialized in.
     * @param preferredEncoding
     *               the preferred encoding for MapXtreme.
     */
    public ServerInfoResponse( String       osName,
                               String       osVersion, 
                               String       osArchitecture, 
                               char         separatorChar,
                               String       javaHome, 
                               String       jreVersion, 
                               String       jreVendor, 
                               Locale       locale,
                               String       preferredEncoding ) {
        m_osName = osName;
        m_osVersion = osVersion;
        m_osArchitecture = osArchitecture;
        m_separatorChar = separatorChar;
        m_javaHome = javaHome;
        m_jreVersion = jreVersion;
        m_jreVendor = jreVendor;
        m_locale = locale;
        m_encoding = preferredEncoding;
    }

    /**
     *  Get the name of the operating system.
     */
    public String getOSName() {
        return m_osName;
    }
    
    /**
     *  Get the version of the operating system.
     */
    public String getOSVersion() {
        return m_osVersion;
    }
    
    /**
     *  Get the architecture of the operating system.
     */
    public String getOSArchitecture() {
        return m_osArchitecture;
    }
    
    /**
     *  Get the platform-specific directory separator
     */
    public char getSeparatorChar() {
        return m_separatorChar;
    }
    
    /**
     *  Get the path to the Java home directory.
     */
    public String getJavaHome() {
        return m_javaHome;
    }
        
    /**
     *  Get the version of the JVM.
     */
    public String getJREVersion() {
        return m_jreVersion;
    }
    
    /**
     *  Get the vendor of the JVM.
     */
    public String getJREVendor() {
        return m_jreVendor;
    }
    
    /**
     *  Get the default locale for the server. In other words, this is the
     *  locale that the server will use by default to create java.lang.Strings
     *  when no locale is explicitly stated.
     */
    public Locale getLocale() {
        return m_locale;
    }
    
    /**
     * Get the encoding specified for MapXtreme.
     *
     * @return the encoding as a String.
     */
    public String getPreferredEncoding() {
        return m_encoding;
    }
    
    /**
     *  Implementation of MJMDataIO interface for writting data fields to a
     *  JDOM element.
     */
    public Element writeData() throws JDOMException {
        // Create the data element that will be used for containing the
        // contents.
        Element dataElem = new Element("data");

        // Grab the operating system info and stick it in the data.
        Element osElem = new Element(OS_TAG);
        osElem.setAttribute(NAME_ATTR, m_osName);
        osElem.setAttribute(VER_ATTR, m_osVersion);
        osElem.setAttribute(ARCH_ATTR, m_osArchitecture);
        osElem.setAttribute(SEP_ATTR, new String( new char[] { m_separatorChar } ));
        dataElem.addContent(osElem);

        // Grab the JVM info and stick it in the data.
        Element jvmElem = new Element(JAVA_TAG);
        jvmElem.setAttribute(HOME_ATTR, m_javaHome);
        jvmElem.setAttribute(VER_ATTR, m_jreVersion);
        jvmElem.setAttribute(VENDOR_ATTR, m_jreVendor);
        dataElem.addContent(jvmElem);

        // Grab the locale data and stick it in the data.
        Element localeElem = new Element(LOCALE_TAG);
        localeElem.setAttribute(LANG_ATTR, m_locale.getLanguage());
        localeElem.setAttribute(COUNTRY_ATTR, m_locale.getCountry());
        localeElem.setAttribute(VARIANT_ATTR, m_locale.getVariant());
        dataElem.addContent(localeElem);

        // Add the encoding data.
        dataElem.addContent( new Element( ENCODING_TAG ).setText( m_encoding ) );
       
        // Return the data element.
        return dataElem;
    }

    /**
     *  Implementation of MJMDataIO interface for reading data form a JDOM
     *  element. The data element, for this request, should have a
     *  format similar to that output by writeData().
     */
    public void readData(Element dataElem) throws JDOMException {

        // Read in about the operating system.
        Element osElem = dataElem.getChild(OS_TAG);
        m_osName = osElem.getAttributeValue(NAME_ATTR);
        m_osVersion = osElem.getAttributeValue(VER_ATTR);
        m_osArchitecture = osElem.getAttributeValue(ARCH_ATTR);
        m_separatorChar = osElem.getAttributeValue(SEP_ATTR).charAt( 0 );

        // Read information about the java virtual machine.
        Element jvmElem = dataElem.getChild(JAVA_TAG);
        m_javaHome = jvmElem.getAttributeValue(HOME_ATTR);
        m_jreVersion = jvmElem.getAttributeValue(VER_ATTR);
        m_jreVendor = jvmElem.getAttributeValue(VENDOR_ATTR);

        // Read info about the default server locale.
        Element localeElem = dataElem.getChild(LOCALE_TAG);
        String language = localeElem.getAttributeValue(LANG_ATTR);
        String country = localeElem.getAttributeValue(COUNTRY_ATTR);
        String variant = localeElem.getAttributeValue(VARIANT_ATTR);
        m_locale = new Locale(language, country, variant);

        // Read the encoding directly.
        m_encoding = dataElem.getChildText( ENCODING_TAG );
    }
}
