package com.zalberio.dp;

import com.zalberio.graphics.Rendition;

/**
 * The features a query found, read one after the other.
 */
public interface FeatureSet
{
    /**
     * Returns the next feature.
     *
     * @return the feature, or null after the last one
     * @throws Exception if reading fails
     */
    Feature getNextFeature() throws Exception;

    /**
     * Returns the columns of the features.
     *
     * @return the table info
     * @throws Exception if it cannot be read
     */
    TableInfo getTableInfo() throws Exception;

    /**
     * Returns the style the features are drawn with.
     *
     * @return the rendition, or null when the source has none
     * @throws Exception if it cannot be read
     */
    Rendition getRendition() throws Exception;

    /**
     * Tells whether rewind() is possible.
     *
     * @return true when the set can be read again
     */
    boolean isRewindable();

    /**
     * Starts reading again at the first feature.
     *
     * @throws Exception if the set cannot be rewound
     */
    void rewind() throws Exception;

    /**
     * Releases what the set holds.
     *
     * @throws Exception if releasing fails
     */
    void dispose() throws Exception;
}
