package com.zalberio.util;

/**
 * A kind of cache that the server keeps locally, named in ClearCacheRequest by its CacheType
 * attribute.
 */
public class CacheType
{
    /** The named resources resolved for layers of requests ("NamedResource"). */
    public static final CacheType namedResource = new CacheType("NamedResource");

    private final String m_name;

    private CacheType(String name)
    {
        m_name = name;
    }

    /**
     * Returns the cache type of a name.
     *
     * @param name the name, e.g. "NamedResource"
     * @return the cache type
     * @throws IllegalArgumentException for an unknown name
     */
    public static CacheType getCacheType(String name)
    {
        if (namedResource.m_name.equals(name))
        {
            return namedResource;
        }
        throw new IllegalArgumentException("Unknown cache type: " + name);
    }
}
