package com.zalberio.dp;

/**
 * How a feature must lie against a search region: entirely inside it, partly inside it (on its
 * boundary counts), or inside its bounding rectangle.
 */
public class SearchType
{
    /** The feature lies entirely inside the region. */
    public static final SearchType entire = new SearchType();
    /** The feature lies at least partly inside the region or on its boundary. */
    public static final SearchType partial = new SearchType();
    /** The feature lies inside the region's bounding rectangle. */
    public static final SearchType mbr = new SearchType();

    private SearchType()
    {
    }
}
