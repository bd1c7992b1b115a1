package com.zalberio.util;

/**
 * Encodes bytes as Base64 text and back, so that binary file contents can
 * travel inside XML documents.
 */
public class Base64
{
    /**
     * Encodes bytes as Base64 text.
     *
     * @param data the bytes
     * @return the Base64 text
     */
    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text, skipping line breaks and other characters that
     * are not part of the alphabet.
     *
     * @param text the Base64 text
     * @return the decoded bytes
     */
    public static byte[] decode(String text)
    {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
