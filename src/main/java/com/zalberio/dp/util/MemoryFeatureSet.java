package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.util.List;

/**
 * A rewindable feature set over a list of features held in memory. It has no rendition.
 */
public class MemoryFeatureSet implements FeatureSet
{
    private final TableInfo m_tableInfo;
    private final List m_features;
    private int m_next = 0;

    /**
     * Creates the set.
     *
     * @param tableInfo the columns of the features
     * @param features the Feature objects, in reading order
     */
    public MemoryFeatureSet(TableInfo tableInfo, List features)
    {
        m_tableInfo = tableInfo;
        m_features = features;
    }

    /**
     * Returns the next feature.
     *
     * @return the feature, or null after the last one
     */
    public Feature getNextFeature()
    {
        return m_next < m_features.size() ? (Feature) m_features.get(m_next++) : null;
    }

    /**
     * Returns the columns of the features.
     *
     * @return the table info
     */
    public TableInfo getTableInfo()
    {
        return m_tableInfo;
    }

    /**
     * Returns null: the features carry no style.
     *
     * @return null
     */
    public Rendition getRendition()
    {
        return null;
    }

    /**
     * Returns true: the set can be read again.
     *
     * @return true
     */
    public boolean isRewindable()
    {
        return true;
    }

    /**
     * Starts reading again at the first feature.
     */
    public void rewind()
    {
        m_next = 0;
    }

    /**
     * Drops the features.
     */
    public void dispose()
    {
        m_features.clear();
        m_next = 0;
    }
}
