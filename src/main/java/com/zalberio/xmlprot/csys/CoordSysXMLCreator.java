package com.zalberio.xmlprot.csys;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;

import org.jdom.Element;

/**
 * Reads and names coordinate systems in the XML protocol, where a system is
 * written as &lt;CoordinateReferenceSystem srsName="epsg:4326"/&gt;.
 */
public class CoordSysXMLCreator
{
    private static final String SRSNAME = "srsName";

    /**
     * Creates the coordinate system of a CoordinateReferenceSystem element.
     *
     * @param element the element, whose srsName attribute names the system
     * @return the coordinate system
     * @throws IllegalArgumentException if the element is null or its srsName
     *  is missing or unknown
     */
    public static CoordSys createCoordSys(Element element)
    {
        if (element == null)
        {
            throw new IllegalArgumentException("No CoordinateReferenceSystem given");
        }
        return createCoordSys(element.getAttributeValue(SRSNAME));
    }

    /**
     * Creates the coordinate system of an srsName.
     *
     * @param srsName a name such as "epsg:4326", in any case
     * @return the coordinate system
     * @throws IllegalArgumentException if the name is null or unknown
     */
    public static CoordSys createCoordSys(String srsName)
    {
        return CoordSysFactory.createCoordSys(srsName);
    }

    /**
     * Returns the srsName that the protocol writes for a coordinate system.
     *
     * @param coordSys the coordinate system
     * @return its srsName, for example "epsg:4326"
     */
    public static String constructSrsName(CoordSys coordSys)
    {
        return coordSys.getSrsName();
    }
}
