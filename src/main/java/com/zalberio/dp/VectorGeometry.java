package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;

/**
 * A point or a polygon in a coordinate system. Its parts are arrays of coordinates,
 * x0, y0, x1, y1, ...: a point has one part of one coordinate pair; a polygon has one part per
 * ring (outer rings and holes of one or more polygons; a ring may or may not repeat its first
 * pair at its end).
 */
public class VectorGeometry
{
    /** A point. */
    public static final int POINT = 0;
    /** A polygon or multi-polygon. */
    public static final int POLYGON = 1;

    private static final double EPSILON = 1e-9;

    private final int m_type;
    private final double[][] m_parts;
    private final CoordSys m_coordSys;

    /**
     * Creates a geometry.
     *
     * @param type POINT or POLYGON
     * @param parts the coordinates of each part
     * @param coordSys the coordinate system, or null when not known
     */
    public VectorGeometry(int type, double[][] parts, CoordSys coordSys)
    {
        m_type = type;
        m_parts = parts;
        m_coordSys = coordSys;
    }

    /**
     * Returns the type.
     *
     * @return POINT or POLYGON
     */
    public int getType()
    {
        return m_type;
    }

    /**
     * Returns the coordinates of each part.
     *
     * @return the parts
     */
    public double[][] getParts()
    {
        return m_parts;
    }

    /**
     * Returns the coordinate system.
     *
     * @return the coordinate system, or null
     */
    public CoordSys getCoordSys()
    {
        return m_coordSys;
    }

    /**
     * Returns the bounding rectangle of all parts.
     *
     * @return the bounds
     */
    public DoubleRect getBounds()
    {
        DoubleRect r = new DoubleRect(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE,
            -Double.MAX_VALUE);
        for (int p = 0; p < m_parts.length; p++)
        {
            for (int i = 0; i + 1 < m_parts[p].length; i += 2)
            {
                r.xmin = Math.min(r.xmin, m_parts[p][i]);
                r.ymin = Math.min(r.ymin, m_parts[p][i + 1]);
                r.xmax = Math.max(r.xmax, m_parts[p][i]);
                r.ymax = Math.max(r.ymax, m_parts[p][i + 1]);
            }
        }
        return r;
    }

    /**
     * Tells whether a point lies inside the polygon by the even-odd rule over all rings, so
     * that holes are outside. Points on a ring may fall either way; see isOnBoundary.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return true when inside
     */
    public boolean contains(double x, double y)
    {
        boolean inside = false;
        for (int p = 0; p < m_parts.length; p++)
        {
            double[] c = m_parts[p];
            int n = c.length / 2;
            for (int i = 0, j = n - 1; i < n; j = i++)
            {
                double xi = c[2 * i], yi = c[2 * i + 1], xj = c[2 * j], yj = c[2 * j + 1];
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
                {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /**
     * Tells whether a point lies on a ring of the polygon.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return true when on an edge
     */
    public boolean isOnBoundary(double x, double y)
    {
        for (int p = 0; p < m_parts.length; p++)
        {
            double[] c = m_parts[p];
            int n = c.length / 2;
            for (int i = 0, j = n - 1; i < n; j = i++)
            {
                double xi = c[2 * i], yi = c[2 * i + 1], xj = c[2 * j], yj = c[2 * j + 1];
                double cross = (xj - xi) * (y - yi) - (yj - yi) * (x - xi);
                if (Math.abs(cross) <= EPSILON * (Math.abs(xj - xi) + Math.abs(yj - yi) + 1)
                    && x >= Math.min(xi, xj) - EPSILON && x <= Math.max(xi, xj) + EPSILON
                    && y >= Math.min(yi, yj) - EPSILON && y <= Math.max(yi, yj) + EPSILON)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
