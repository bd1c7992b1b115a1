package com.zalberio.util;

import java.util.Hashtable;

/**
 * Holds the local caches of the server, one for each cache type.
 */
public class CacheManager
{
    private static final Hashtable m_caches = new Hashtable();

    /**
     * Returns the cache of a type, made empty on first use.
     *
     * @param type the cache type
     * @return the cache
     */
    public static synchronized Hashtable getLocalCache(CacheType type)
    {
        Hashtable cache = (Hashtable) m_caches.get(type);
        if (cache == null)
        {
            cache = new Hashtable();
            m_caches.put(type, cache);
        }
        return cache;
    }

    /**
     * Empties the cache of a type.
     *
     * @param type the cache type
     */
    public static void clearLocalCache(CacheType type)
    {
        getLocalCache(type).clear();
    }
}
