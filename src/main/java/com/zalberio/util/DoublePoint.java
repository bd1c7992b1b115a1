package com.zalberio.util;

/**
 * A point with double precision coordinates. The fields are public so
 * that transforms can change a point in place.
 */
public class DoublePoint
{
    /** The x coordinate. */
    public double x;

    /** The y coordinate. */
    public double y;

    /**
     * Creates a point.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     */
    public DoublePoint(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
}
