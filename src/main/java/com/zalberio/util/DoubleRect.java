package com.zalberio.util;

/**
 * A rectangle with double precision edges. The fields are public like those of DoublePoint.
 */
public class DoubleRect
{
    /** The smallest x. */
    public double xmin;
    /** The smallest y. */
    public double ymin;
    /** The largest x. */
    public double xmax;
    /** The largest y. */
    public double ymax;

    /**
     * Creates a rectangle.
     *
     * @param xmin the smallest x
     * @param ymin the smallest y
     * @param xmax the largest x
     * @param ymax the largest y
     */
    public DoubleRect(double xmin, double ymin, double xmax, double ymax)
    {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
    }

    /**
     * Tells whether a point lies inside the rectangle, its edges included.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return true when inside
     */
    public boolean contains(double x, double y)
    {
        return x >= xmin && x <= xmax && y >= ymin && y <= ymax;
    }
}
