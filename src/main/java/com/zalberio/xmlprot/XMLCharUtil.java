package com.zalberio.xmlprot;

/**
 * Character checks for text written into XML documents.
 */
public class XMLCharUtil
{
    /**
     * Tells whether a character may appear in an XML 1.0 document (the Char production: tab,
     * line feed, carriage return, and U+0020 to U+D7FF and U+E000 to U+FFFD).
     *
     * @param c the character
     * @return true when it is allowed
     */
    public static boolean isChar(char c)
    {
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
            || (c >= 0xE000 && c <= 0xFFFD);
    }
}
