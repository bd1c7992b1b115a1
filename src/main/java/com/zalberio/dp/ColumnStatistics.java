package com.zalberio.dp;

/**
 * Statistics of the values of one column that are not null.
 */
public class ColumnStatistics
{
    private final int m_count;
    private final Attribute m_min;
    private final Attribute m_max;
    private final double m_mean;
    private final double m_standardDeviation;
    private final Histogram m_histogram;

    /**
     * Creates column statistics.
     *
     * @param count the number of values
     * @param min the smallest value
     * @param max the largest value
     * @param mean the mean
     * @param standardDeviation the standard deviation
     * @param histogram the histogram, or null when there are no values
     */
    public ColumnStatistics(int count, Attribute min, Attribute max, double mean,
        double standardDeviation, Histogram histogram)
    {
        m_count = count;
        m_min = min;
        m_max = max;
        m_mean = mean;
        m_standardDeviation = standardDeviation;
        m_histogram = histogram;
    }

    /**
     * Returns the number of values.
     *
     * @return the count
     */
    public int getCount()
    {
        return m_count;
    }

    /**
     * Returns the smallest value.
     *
     * @return the minimum, a null value of the column's type when there are no values
     */
    public Attribute getMin()
    {
        return m_min;
    }

    /**
     * Returns the largest value.
     *
     * @return the maximum, a null value of the column's type when there are no values
     */
    public Attribute getMax()
    {
        return m_max;
    }

    /**
     * Returns the mean.
     *
     * @return the mean
     */
    public double getMean()
    {
        return m_mean;
    }

    /**
     * Returns the standard deviation.
     *
     * @return the standard deviation
     */
    public double getStandardDeviation()
    {
        return m_standardDeviation;
    }

    /**
     * Returns the histogram.
     *
     * @return the histogram, or null
     */
    public Histogram getHistogram()
    {
        return m_histogram;
    }
}
