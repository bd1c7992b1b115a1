package com.zalberio.dp;

/**
 * A histogram of a column: bars of equal width, each with its upper bound (cut-off) and the
 * number of values above the previous cut-off and up to its own.
 */
public class Histogram
{
    private final double m_barWidth;
    private final double[] m_cutOffs;
    private final int[] m_counts;

    /**
     * Creates a histogram.
     *
     * @param barWidth the width of each bar
     * @param cutOffs the upper bound of each bar
     * @param counts the number of values in each bar
     */
    public Histogram(double barWidth, double[] cutOffs, int[] counts)
    {
        m_barWidth = barWidth;
        m_cutOffs = cutOffs;
        m_counts = counts;
    }

    /**
     * Returns the width of each bar.
     *
     * @return the bar width
     */
    public double getBarWidth()
    {
        return m_barWidth;
    }

    /**
     * Returns the number of bars.
     *
     * @return the bar count
     */
    public int getNumBars()
    {
        return m_counts.length;
    }

    /**
     * Returns the number of values in a bar.
     *
     * @param i the bar
     * @return the count
     */
    public int getCount(int i)
    {
        return m_counts[i];
    }

    /**
     * Returns the upper bound of a bar.
     *
     * @param i the bar
     * @return the cut-off
     */
    public double getCutOff(int i)
    {
        return m_cutOffs[i];
    }
}
