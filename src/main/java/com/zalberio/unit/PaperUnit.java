package com.zalberio.unit;

/**
 * A unit of length on paper or screen, known by how many points (pixels at
 * the default resolution of 72 dots per inch) it holds.
 */
public class PaperUnit
{
    /** The pixel at the default resolution: one point. */
    public static final PaperUnit PIXEL = new PaperUnit(1.0);

    /** The inch: as many points as the default resolution has dots per inch. */
    public static final PaperUnit INCH = new PaperUnit(72.0);

    private final double m_pointsPerUnit;

    /**
     * Creates a unit.
     *
     * @param pointsPerUnit the number of points in one unit
     */
    public PaperUnit(double pointsPerUnit)
    {
        m_pointsPerUnit = pointsPerUnit;
    }

    /**
     * Returns the number of points in one unit.
     *
     * @return the points per unit
     */
    public double getPointsPerUnit()
    {
        return m_pointsPerUnit;
    }

    /**
     * Tells whether another unit has the same length as this one.
     *
     * @param unit the other unit
     * @return true when both hold the same number of points
     */
    public boolean equivalent(PaperUnit unit)
    {
        return unit.m_pointsPerUnit == m_pointsPerUnit;
    }

    /**
     * Converts a length from one unit to another.
     *
     * @param value the length in the unit <code>from</code>
     * @param from the unit of the value
     * @param to the unit to convert to
     * @return the length in the unit <code>to</code>
     */
    public static double convert(double value, PaperUnit from, PaperUnit to)
    {
        return value * from.m_pointsPerUnit / to.m_pointsPerUnit;
    }
}
