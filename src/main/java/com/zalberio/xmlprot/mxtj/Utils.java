package com.zalberio.xmlprot.mxtj;

import com.zalberio.dp.Attribute;
import com.zalberio.jndi.namedres.LocalNamedResourceManager;
import com.zalberio.util.CacheManager;
import com.zalberio.util.CacheType;
import com.zalberio.xmlprot.XMLUtils;

import java.util.Hashtable;

import org.jdom.Element;

/**
 * Helpers of the XML web service handlers.
 */
public class Utils {
    /**
     * Returns the element stored under a named resource. The ResourceID element holds the
     * ProviderURL (a file:/// URL of a named resource folder) and the Name of the resource. What
     * is resolved is kept in the local cache of CacheType.namedResource until that is cleared.
     *
     * @param resourceID the ResourceID element
     * @return the stored element, shared with the cache
     * @throws Exception if the resource cannot be read
     */
    public static Element resolveNamedResource(Element resourceID) throws Exception {
        String url = resourceID.getChildTextTrim("ProviderURL");
        String name = resourceID.getChildTextTrim("Name");
        String key = url + " " + name;
        Hashtable cache = CacheManager.getLocalCache(CacheType.namedResource);
        Element resource = (Element) cache.get(key);
        if (resource == null) {
            resource = new LocalNamedResourceManager(url, XMLUtils.getXmlEncoding()).lookup(name);
            cache.put(key, resource);
        }
        return resource;
    }

    /**
     * Returns the protocol name of an attribute's type: string, int, double, date or boolean.
     *
     * @param att the attribute
     * @return the type name
     */
    public static String getAttNameType(Attribute att) {
        return Attribute.getTypeName(att.getType());
    }
}
