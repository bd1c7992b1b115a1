package com.zalberio.dp;

import java.util.Hashtable;

/**
 * Describes the table of a layer to its data provider.
 */
public interface TableDescHelper
{
    /**
     * Returns the layer's table parameters, keyed by lower-case name (tablename, xcolumn,
     * ycolumn, idcolumns, srsname).
     *
     * @return the parameters
     */
    Hashtable getParamList();
}
