package com.zalberio.util;

import java.util.StringTokenizer;

/**
 * The image format of a progressive (multipart) map image, written
 * <code>multipart/x-mixed-replace; type=image/png; interval=500</code>: the
 * type of the image sent in each part, and optionally how often, in
 * milliseconds, the renderer sends an intermediate image.
 */
public class MultiPartImageMimeType
{
    /** The MIME type the format starts with. */
    private static final String MULTIPART_MIME_TYPE = "multipart/x-mixed-replace";

    private final String m_imageType;
    private final int m_interval;

    private MultiPartImageMimeType(String imageType, int interval)
    {
        m_imageType = imageType;
        m_interval = interval;
    }

    /**
     * Tells whether a format names a multipart image.
     *
     * @param format the requested image format
     * @return true if it is a multipart type that names the image type
     */
    public static boolean isValid(String format)
    {
        try
        {
            valueOf(format);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    /**
     * Reads a multipart image format.
     *
     * @param format the requested image format
     * @return the format
     * @throws IllegalArgumentException if it is not a multipart type naming an image type
     */
    public static MultiPartImageMimeType valueOf(String format)
    {
        StringTokenizer st = new StringTokenizer(format, ";");
        if (!st.hasMoreTokens() || !MULTIPART_MIME_TYPE.equalsIgnoreCase(st.nextToken().trim()))
        {
            throw new IllegalArgumentException("Not a multipart image format: " + format);
        }
        String imageType = null;
        int interval = 0;
        while (st.hasMoreTokens())
        {
            String param = st.nextToken().trim();
            int eq = param.indexOf('=');
            String name = eq < 0 ? param : param.substring(0, eq).trim();
            String value = eq < 0 ? "" : param.substring(eq + 1).trim();
            if ("type".equalsIgnoreCase(name))
            {
                imageType = value;
            }
            else if ("interval".equalsIgnoreCase(name))
            {
                interval = Integer.parseInt(value);
            }
        }
        if (imageType == null || imageType.length() == 0)
        {
            throw new IllegalArgumentException("No image type in multipart image format: " + format);
        }
        return new MultiPartImageMimeType(imageType, interval);
    }

    /**
     * Returns the type of the image in each part, for example "image/png".
     *
     * @return the image MIME type
     */
    public String getImageType()
    {
        return m_imageType;
    }

    /**
     * Returns how often an intermediate image is sent.
     *
     * @return the interval in milliseconds; 0 when not given
     */
    public int getInterval()
    {
        return m_interval;
    }
}
