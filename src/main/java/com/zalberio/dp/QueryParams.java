package com.zalberio.dp;

/**
 * What a query returns with each feature, and the search type of a region query. This provider
 * has no styles, labels or rasters, so only the geometry and primary key choices are kept.
 */
public class QueryParams
{
    /** Geometry and primary key with each feature; region queries search entirely inside. */
    public static final QueryParams m_defaultQP =
        new QueryParams(true, false, true, false, false, false, SearchType.entire);

    private final boolean m_featureGeometry;
    private final boolean m_primaryKey;
    private final SearchType m_searchType;

    /**
     * Creates query parameters.
     *
     * @param featureGeometry return each feature's geometry
     * @param featureStyle return each feature's style
     * @param primaryKey return each feature's primary key
     * @param labelGeometry return each feature's label geometry
     * @param raster return rasters
     * @param labelStyle return each feature's label style
     * @param searchType the search type of region queries, or null for entire
     */
    public QueryParams(boolean featureGeometry, boolean featureStyle, boolean primaryKey,
        boolean labelGeometry, boolean raster, boolean labelStyle, SearchType searchType)
    {
        m_featureGeometry = featureGeometry;
        m_primaryKey = primaryKey;
        m_searchType = searchType;
    }

    /**
     * Tells whether features carry their geometry.
     *
     * @return true to return geometry
     */
    public boolean isFeatureGeometry()
    {
        return m_featureGeometry;
    }

    /**
     * Tells whether features carry their primary key.
     *
     * @return true to return the primary key
     */
    public boolean isPrimaryKey()
    {
        return m_primaryKey;
    }

    /**
     * Returns the search type of region queries.
     *
     * @return the search type, or null
     */
    public SearchType getSearchType()
    {
        return m_searchType;
    }
}
