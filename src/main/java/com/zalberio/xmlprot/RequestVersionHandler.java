package com.zalberio.xmlprot;

import java.util.Hashtable;

/**
 * Knows which request types a servlet serves and from which version on.
 * Versions are ints: 400 means "4.0.0".
 */
public class RequestVersionHandler
{
    /** The version each request type was added with, by type header. */
    private Hashtable m_supported;

    /**
     * Creates a handler that supports no request yet.
     *
     * @param capacity the number of request types expected
     */
    public RequestVersionHandler(int capacity)
    {
        m_supported = new Hashtable(capacity);
    }

    /**
     * Adds a supported request type.
     *
     * @param type the request type
     * @param version the first version that supports it, 400 for "4.0.0"
     */
    public void addSupportedRequest(ProtocolRequestType type, int version)
    {
        m_supported.put(type.getTypeHeader(), Integer.valueOf(version));
    }

    /**
     * Tells whether a request is supported: its type was added and its
     * version is at least the one the type was added with.
     *
     * @param type the MI_XMLProtocolRequest header, for example "TableInfoRequest"
     * @param version the MI_XMLProtocolVersion header, for example "4.7.0"
     * @return false when either header is null or the version cannot be parsed
     */
    public boolean isRequestSupported(String type, String version)
    {
        if (type == null || version == null)
        {
            return false;
        }
        Integer added = (Integer) m_supported.get(type);
        if (added == null)
        {
            return false;
        }
        int requested = parseVersion(version);
        return requested >= 0 && requested >= added.intValue();
    }

    /**
     * Parses a version header of up to three numbers, "4.7.0" giving 470.
     *
     * @param version the header
     * @return the version as an int, or -1 when it cannot be parsed
     */
    private static int parseVersion(String version)
    {
        String[] parts = version.trim().split("\\.");
        if (parts.length > 3)
        {
            return -1;
        }
        int result = 0;
        int factor = 100;
        for (int i = 0; i < parts.length; i++)
        {
            try
            {
                int n = Integer.parseInt(parts[i]);
                if (n < 0 || n > 9)
                {
                    return -1;
                }
                result += n * factor;
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
            factor /= 10;
        }
        return result;
    }
}
