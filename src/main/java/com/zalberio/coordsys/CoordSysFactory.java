package com.zalberio.coordsys;

import java.util.Hashtable;
import java.util.Locale;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * Creates coordinate systems from srsName strings of the form
 * "epsg:NNNN" (case-insensitive), with the EPSG definitions of proj4j.
 * Systems already made are kept and handed out again.
 */
public class CoordSysFactory
{
    private static final String EPSG_PREFIX = "epsg:";
    private static final CRSFactory m_crsFactory = new CRSFactory();
    private static final Hashtable m_cache = new Hashtable();

    /**
     * Returns the coordinate system of an srsName.
     *
     * @param srsName a name such as "EPSG:4326"
     * @return the coordinate system
     * @throws IllegalArgumentException if the name is null, not an EPSG
     *  name or not a known EPSG code
     */
    public static CoordSys createCoordSys(String srsName)
    {
        if (srsName == null)
        {
            throw new IllegalArgumentException("No srsName given");
        }
        String name = srsName.trim().toLowerCase(Locale.ENGLISH);
        CoordSys coordSys = (CoordSys) m_cache.get(name);
        if (coordSys != null)
        {
            return coordSys;
        }
        if (!name.startsWith(EPSG_PREFIX))
        {
            throw new IllegalArgumentException("Unsupported srsName: " + srsName);
        }
        CoordinateReferenceSystem crs;
        try
        {
            crs = m_crsFactory.createFromName(name);
        }
        catch (RuntimeException e)
        {
            throw new IllegalArgumentException("Unknown srsName: " + srsName);
        }
        coordSys = new CoordSys(name, crs);
        m_cache.put(name, coordSys);
        return coordSys;
    }
}
