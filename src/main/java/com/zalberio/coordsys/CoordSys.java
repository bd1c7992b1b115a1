package com.zalberio.coordsys;

import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * A coordinate system, known by the srsName it was created from
 * (for example "epsg:4326") and backed by a proj4j coordinate reference
 * system.
 */
public class CoordSys
{
    private final String m_srsName;
    private final CoordinateReferenceSystem m_crs;

    /**
     * Creates a coordinate system.
     *
     * @param srsName the name it was created from, in lower case
     * @param crs the proj4j system that does the work
     */
    CoordSys(String srsName, CoordinateReferenceSystem crs)
    {
        m_srsName = srsName;
        m_crs = crs;
    }

    /**
     * Returns the srsName of this system, for example "epsg:4326".
     *
     * @return the name in lower case
     */
    public String getSrsName()
    {
        return m_srsName;
    }

    /**
     * Returns the proj4j system behind this one.
     *
     * @return the coordinate reference system
     */
    CoordinateReferenceSystem getCRS()
    {
        return m_crs;
    }

    /**
     * Two systems are equal when they have the same srsName.
     *
     * @param o the other object
     * @return true for the same srsName
     */
    public boolean equals(Object o)
    {
        return o instanceof CoordSys && m_srsName.equals(((CoordSys) o).m_srsName);
    }

    /**
     * Returns the hash code of the srsName.
     *
     * @return the hash code
     */
    public int hashCode()
    {
        return m_srsName.hashCode();
    }
}
