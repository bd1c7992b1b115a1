package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;

/**
 * Reads the table of a layer: its columns, the statistics of a column and its features. The
 * query methods return the requested columns (all of them for null or an empty list) of the
 * features found, with their geometry in the requested coordinate system (the table's for
 * null) as the query parameters ask.
 */
public interface DataProvider
{
    /**
     * Returns the columns of the table.
     *
     * @param tdh the table description
     * @return the table info
     * @throws Exception if the table cannot be read
     */
    TableInfo getTableInfo(TableDescHelper tdh) throws Exception;

    /**
     * Returns the statistics of a column.
     *
     * @param tdh the table description
     * @param columnName the column
     * @param qp the query parameters
     * @return the statistics
     * @throws Exception if the table or the column cannot be read
     */
    ColumnStatistics queryForColumnStatistics(TableDescHelper tdh, String columnName,
        QueryParams qp) throws Exception;

    /**
     * Returns all features.
     *
     * @param tdh the table description
     * @param columns the columns to return
     * @param coordSys the requested coordinate system
     * @param qp the query parameters
     * @return the features
     * @throws Exception if the table cannot be read
     */
    FeatureSet queryAll(TableDescHelper tdh, String[] columns, CoordSys coordSys,
        QueryParams qp) throws Exception;

    /**
     * Returns the features inside a rectangle, its edges included.
     *
     * @param tdh the table description
     * @param columns the columns to return
     * @param coordSys the requested coordinate system, which the rectangle is in
     * @param rect the rectangle
     * @param qp the query parameters
     * @return the features
     * @throws Exception if the table cannot be read
     */
    FeatureSet queryInRect(TableDescHelper tdh, String[] columns, CoordSys coordSys,
        DoubleRect rect, QueryParams qp) throws Exception;

    /**
     * Returns the features at a point.
     *
     * @param tdh the table description
     * @param columns the columns to return
     * @param pointCoordSys the coordinate system of the point, or null for the requested one
     * @param point the point
     * @param coordSys the requested coordinate system
     * @param qp the query parameters
     * @return the features
     * @throws Exception if the table cannot be read
     */
    FeatureSet queryAtPoint(TableDescHelper tdh, String[] columns, CoordSys pointCoordSys,
        DoublePoint point, CoordSys coordSys, QueryParams qp) throws Exception;

    /**
     * Returns the features that lie against a region as the search type of the query
     * parameters says.
     *
     * @param tdh the table description
     * @param columns the columns to return
     * @param coordSys the requested coordinate system
     * @param region the region, in its own coordinate system or else the requested one
     * @param qp the query parameters
     * @return the features
     * @throws Exception if the table cannot be read
     */
    FeatureSet queryInRegion(TableDescHelper tdh, String[] columns, CoordSys coordSys,
        VectorGeometry region, QueryParams qp) throws Exception;

    /**
     * Returns the features whose column equals a value.
     *
     * @param tdh the table description
     * @param columns the columns to return
     * @param coordSys the requested coordinate system
     * @param value the value
     * @param columnName the column compared
     * @param qp the query parameters
     * @return the features
     * @throws Exception if the table or the column cannot be read
     */
    FeatureSet queryByAttribute(TableDescHelper tdh, String[] columns, CoordSys coordSys,
        Attribute value, String columnName, QueryParams qp) throws Exception;

    /**
     * Returns the features that meet any of the value tuples: each value of a tuple is compared
     * with its column by its operator, and all of them must hold.
     *
     * @param tdh the table description
     * @param coordSys the requested coordinate system
     * @param columns the columns to return (String)
     * @param conditionColumns the compared columns (String)
     * @param operators an AttOperator for each compared column
     * @param tuples the AttTuple values
     * @param qp the query parameters
     * @return the features
     * @throws Exception if the table or a column cannot be read
     */
    FeatureSet queryByAttributes(TableDescHelper tdh, CoordSys coordSys, List columns,
        List conditionColumns, List operators, List tuples, QueryParams qp) throws Exception;

    /**
     * Returns the features whose id columns equal one of the keys.
     *
     * @param tdh the table description, whose idcolumns name the key columns
     * @param columns the columns to return
     * @param coordSys the requested coordinate system
     * @param keys the keys
     * @param qp the query parameters
     * @return the features
     * @throws Exception if the table cannot be read
     */
    FeatureSet queryByPrimaryKey(TableDescHelper tdh, String[] columns, CoordSys coordSys,
        PrimaryKey[] keys, QueryParams qp) throws Exception;
}
