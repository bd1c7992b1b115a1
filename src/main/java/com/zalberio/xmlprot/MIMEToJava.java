package com.zalberio.xmlprot;

import java.nio.charset.Charset;

/**
 * Maps the encoding names used in MIME types and XML declarations to the
 * names Java knows them by.
 */
public class MIMEToJava
{
    /**
     * Returns the Java name of an encoding.
     *
     * @param mimeEncoding the MIME or XML name, for example "ISO-8859-1"
     * @return the Java name of the same encoding
     * @throws java.nio.charset.UnsupportedCharsetException if Java does not know the encoding
     */
    public static String getJavaEncoding(String mimeEncoding)
    {
        return Charset.forName(mimeEncoding).name();
    }
}
