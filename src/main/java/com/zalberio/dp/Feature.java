package com.zalberio.dp;

/**
 * A feature read from a table: its attribute values in the order of its feature set's
 * TableInfo, its geometry and its primary key (each null when the query did not ask for it).
 */
public class Feature
{
    private final Attribute[] m_atts;
    private final VectorGeometry m_geometry;
    private final PrimaryKey m_key;

    /**
     * Creates a feature.
     *
     * @param atts the attribute values
     * @param geometry the geometry, or null
     * @param key the primary key, or null
     */
    public Feature(Attribute[] atts, VectorGeometry geometry, PrimaryKey key)
    {
        m_atts = atts;
        m_geometry = geometry;
        m_key = key;
    }

    /**
     * Returns an attribute value.
     *
     * @param i the column index in the feature set's TableInfo
     * @return the value
     */
    public Attribute getAttribute(int i)
    {
        return m_atts[i];
    }

    /**
     * Returns the number of attribute values.
     *
     * @return the count
     */
    public int getAttributeCount()
    {
        return m_atts.length;
    }

    /**
     * Returns the geometry.
     *
     * @return the geometry, or null
     */
    public VectorGeometry getGeometry()
    {
        return m_geometry;
    }

    /**
     * Returns the primary key.
     *
     * @return the key, or null
     */
    public PrimaryKey getPrimaryKey()
    {
        return m_key;
    }
}
