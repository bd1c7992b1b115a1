package com.zalberio.xmlprot.mxtj;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Reads the GML geometries of requests: a Point or a Box made of coord elements with X and Y
 * children, and Polygon and MultiPolygon elements:
 * <pre>
 * &lt;Polygon srsName="epsg:4326"&gt;
 *   &lt;outerBoundaryIs&gt;&lt;LinearRing&gt;&lt;coord&gt;&lt;X&gt;0&lt;/X&gt;&lt;Y&gt;0&lt;/Y&gt;&lt;/coord&gt;...&lt;/LinearRing&gt;&lt;/outerBoundaryIs&gt;
 *   &lt;innerBoundaryIs&gt;&lt;LinearRing&gt;...&lt;/LinearRing&gt;&lt;/innerBoundaryIs&gt;   (none or more)
 * &lt;/Polygon&gt;
 * &lt;MultiPolygon srsName="epsg:4326"&gt;
 *   &lt;polygonMember&gt;&lt;Polygon&gt;...&lt;/Polygon&gt;&lt;/polygonMember&gt;   (one or more)
 * &lt;/MultiPolygon&gt;
 * </pre>
 */
public class OGCUtil {

    /**
     * Reads the first coord of a Point.
     *
     * @param point the Point element
     * @return the point
     */
    public static DoublePoint parsePoint(Element point) {
        return parseCoord(point.getChild("coord"));
    }

    /**
     * Reads a Box: the rectangle spanned by its two coord corners, in either order.
     *
     * @param box the Box element
     * @return the rectangle
     */
    public static DoubleRect parseBox(Element box) {
        List coords = box.getChildren("coord");
        if (coords.size() != 2) {
            throw new IllegalArgumentException("A Box needs two coord elements");
        }
        DoublePoint a = parseCoord((Element) coords.get(0));
        DoublePoint b = parseCoord((Element) coords.get(1));
        return new DoubleRect(Math.min(a.x, b.x), Math.min(a.y, b.y),
                              Math.max(a.x, b.x), Math.max(a.y, b.y));
    }

    /**
     * Builds a polygon geometry from a Polygon or a MultiPolygon element. Its coordinate system
     * is the one its srsName names, else the given one. The srsName of polygons inside a
     * MultiPolygon is not read.
     *
     * @param gml the Polygon or MultiPolygon element
     * @param coordSys the coordinate system when the element has no srsName, or null
     * @return the geometry, with one part per ring
     */
    public static VectorGeometry createGeometry(Element gml, CoordSys coordSys) {
        String srsName = gml.getAttributeValue("srsName");
        if (srsName != null && srsName.length() > 0) {
            coordSys = CoordSysFactory.createCoordSys(srsName);
        }
        List rings = new ArrayList();
        if (gml.getName().equals("Polygon")) {
            addRings(gml, rings);
        } else if (gml.getName().equals("MultiPolygon")) {
            for (Iterator it = gml.getChildren().iterator(); it.hasNext();) {
                Element polygon = ((Element) it.next()).getChild("Polygon");
                if (polygon == null) {
                    throw new IllegalArgumentException("A MultiPolygon member needs a Polygon");
                }
                addRings(polygon, rings);
            }
        } else {
            throw new IllegalArgumentException("Unsupported geometry: " + gml.getName());
        }
        if (rings.isEmpty()) {
            throw new IllegalArgumentException("No polygon given");
        }
        return new VectorGeometry(VectorGeometry.POLYGON,
                                  (double[][]) rings.toArray(new double[rings.size()][]),
                                  coordSys);
    }

    private static void addRings(Element polygon, List rings) {
        Element outer = polygon.getChild("outerBoundaryIs");
        if (outer == null) {
            throw new IllegalArgumentException("A Polygon needs an outerBoundaryIs");
        }
        rings.add(parseRing(outer));
        for (Iterator it = polygon.getChildren("innerBoundaryIs").iterator(); it.hasNext();) {
            rings.add(parseRing((Element) it.next()));
        }
    }

    private static double[] parseRing(Element boundary) {
        Element ring = boundary.getChild("LinearRing");
        List coords = ring == null ? new ArrayList() : ring.getChildren("coord");
        if (coords.size() < 3) {
            throw new IllegalArgumentException("A LinearRing needs at least three coord elements");
        }
        double[] xy = new double[coords.size() * 2];
        for (int i = 0; i < coords.size(); i++) {
            DoublePoint p = parseCoord((Element) coords.get(i));
            xy[2 * i] = p.x;
            xy[2 * i + 1] = p.y;
        }
        return xy;
    }

    private static DoublePoint parseCoord(Element coord) {
        String x = coord == null ? null : coord.getChildTextTrim("X");
        String y = coord == null ? null : coord.getChildTextTrim("Y");
        if (x == null || y == null) {
            throw new IllegalArgumentException("A coord needs X and Y");
        }
        return new DoublePoint(Double.parseDouble(x), Double.parseDouble(y));
    }
}
