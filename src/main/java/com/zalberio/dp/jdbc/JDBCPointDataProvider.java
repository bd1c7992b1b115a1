package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.dp.util.MemoryFeatureSet;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamArray;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * A data provider for a JDBC table whose features are points read from an X and a Y column.
 * <p>
 * The table parameters are tablename, xcolumn, ycolumn, idcolumns (a ParamArray of the primary
 * key columns) and srsname (the coordinate system of the X and Y values; without it points are
 * never transformed). Every request reads the table with <code>SELECT * FROM tablename</code>
 * through ConnectionFactory, so <code>jdbc:mipool:NAME</code> URLs name pooled connections;
 * conditions are applied to the rows in Java, so no value is put into SQL text.
 * <p>
 * Column types map to attribute types: integer types to int, decimal and floating point types
 * to double, DATE and TIMESTAMP to date, BOOLEAN and BIT to boolean, all others to string.
 */
public class JDBCPointDataProvider implements DataProvider
{
    private static final int MAX_BARS = 10;
    /** Distance within which a point query finds a feature, in the point's units. */
    private static final double POINT_TOLERANCE = 1e-6;

    private final String m_url;
    private final Properties m_props;

    /**
     * Creates the provider.
     *
     * @param url the JDBC URL, or jdbc:mipool:NAME for a named connection
     * @param props the driver properties (user, password, ...)
     */
    public JDBCPointDataProvider(String url, Properties props)
    {
        m_url = url;
        m_props = props;
    }

    /**
     * Returns the columns of the table.
     *
     * @param tdh the table description
     * @return the table info
     * @throws Exception if the table cannot be read
     */
    public TableInfo getTableInfo(TableDescHelper tdh) throws Exception
    {
        return read(tdh, null);
    }

    /**
     * Returns the count, minimum, maximum, mean, standard deviation (of the population) and
     * histogram of the values of a column that are not null. Mean, standard deviation and
     * histogram are taken over numbers: the value of a numeric column, the character code of
     * the first letter of a string, the year of a date, 1 or 0 for a boolean. Bars of doubles
     * split the range from minimum to maximum into ten; bars of the other types have a whole
     * width, at most ten of them covering the minimum to the maximum, each bar holding the
     * values above the previous cut-off up to its own.
     *
     * @param tdh the table description
     * @param columnName the column
     * @param qp not used
     * @return the statistics; without values the count is 0, minimum and maximum are null
     *  values of the column's type and there is no histogram
     * @throws Exception if the table or the column cannot be read
     */
    public ColumnStatistics queryForColumnStatistics(TableDescHelper tdh, String columnName,
        QueryParams qp) throws Exception
    {
        List rows = new ArrayList();
        TableInfo table = read(tdh, rows);
        int col = columnIndex(table, columnName);
        int type = table.getColumnType(col);
        Attribute min = new Attribute(type, null);
        Attribute max = min;
        double[] keys = new double[rows.size()];
        int n = 0;
        double sum = 0;
        for (int i = 0; i < rows.size(); i++)
        {
            Attribute a = ((Attribute[]) rows.get(i))[col];
            if (a.isNull())
            {
                continue;
            }
            if (n == 0 || a.compareTo(min) < 0)
            {
                min = a;
            }
            if (n == 0 || a.compareTo(max) > 0)
            {
                max = a;
            }
            keys[n] = key(a);
            sum += keys[n++];
        }
        if (n == 0)
        {
            return new ColumnStatistics(0, min, max, 0, 0, null);
        }
        double mean = sum / n;
        double squares = 0;
        for (int i = 0; i < n; i++)
        {
            squares += (keys[i] - mean) * (keys[i] - mean);
        }
        return new ColumnStatistics(n, min, max, mean, Math.sqrt(squares / n),
            histogram(keys, n, type != Attribute.DOUBLE));
    }

    /**
     * Returns all features.
     *
     * @see DataProvider#queryAll
     */
    public FeatureSet queryAll(TableDescHelper tdh, String[] columns, CoordSys coordSys,
        QueryParams qp) throws Exception
    {
        return query(tdh, columns, coordSys, qp, new Filter(null));
    }

    /**
     * Returns the features inside a rectangle given in the requested coordinate system.
     *
     * @see DataProvider#queryInRect
     */
    public FeatureSet queryInRect(TableDescHelper tdh, String[] columns, CoordSys coordSys,
        final DoubleRect rect, QueryParams qp) throws Exception
    {
        return query(tdh, columns, coordSys, qp, new Filter(null)
        {
            boolean accept(Attribute[] row, DoublePoint p)
            {
                return p != null && rect.contains(p.x, p.y);
            }
        });
    }

    /**
     * Returns the features within a millionth of a unit of a point in both x and y.
     *
     * @see DataProvider#queryAtPoint
     */
    public FeatureSet queryAtPoint(TableDescHelper tdh, String[] columns,
        CoordSys pointCoordSys, final DoublePoint point, CoordSys coordSys, QueryParams qp)
        throws Exception
    {
        return query(tdh, columns, coordSys, qp, new Filter(pointCoordSys)
        {
            boolean accept(Attribute[] row, DoublePoint p)
            {
                return p != null && Math.abs(p.x - point.x) <= POINT_TOLERANCE
                    && Math.abs(p.y - point.y) <= POINT_TOLERANCE;
            }
        });
    }

    /**
     * Returns the points of a region: for SearchType.mbr those inside its bounding rectangle,
     * for partial those inside it or on its boundary, for entire (and null) those inside it and
     * not on its boundary.
     *
     * @see DataProvider#queryInRegion
     */
    public FeatureSet queryInRegion(TableDescHelper tdh, String[] columns, CoordSys coordSys,
        final VectorGeometry region, QueryParams qp) throws Exception
    {
        final SearchType searchType = qp.getSearchType();
        final DoubleRect bounds = region.getBounds();
        return query(tdh, columns, coordSys, qp, new Filter(region.getCoordSys())
        {
            boolean accept(Attribute[] row, DoublePoint p)
            {
                if (p == null)
                {
                    return false;
                }
                if (searchType == SearchType.mbr)
                {
                    return bounds.contains(p.x, p.y);
                }
                boolean edge = region.isOnBoundary(p.x, p.y);
                return searchType == SearchType.partial ? edge || region.contains(p.x, p.y)
                    : !edge && region.contains(p.x, p.y);
            }
        });
    }

    /**
     * Returns the features whose column equals a value; a string value is read as the
     * column's type.
     *
     * @see DataProvider#queryByAttribute
     */
    public FeatureSet queryByAttribute(TableDescHelper tdh, String[] columns,
        CoordSys coordSys, Attribute value, String columnName, QueryParams qp) throws Exception
    {
        List tuples = new ArrayList();
        AttTuple tuple = new AttTuple();
        tuple.add(value);
        tuples.add(tuple);
        return query(tdh, columns, coordSys, qp,
            new TupleFilter(new String[] {columnName}, null, tuples));
    }

    /**
     * Returns the features that meet any of the value tuples.
     *
     * @see DataProvider#queryByAttributes
     */
    public FeatureSet queryByAttributes(TableDescHelper tdh, CoordSys coordSys, List columns,
        List conditionColumns, List operators, List tuples, QueryParams qp) throws Exception
    {
        String[] names = (String[]) conditionColumns.toArray(new String[0]);
        AttOperator[] ops = (AttOperator[]) operators.toArray(new AttOperator[0]);
        return query(tdh, (String[]) columns.toArray(new String[0]), coordSys, qp,
            new TupleFilter(names, ops, tuples));
    }

    /**
     * Returns the features whose idcolumns equal one of the keys.
     *
     * @see DataProvider#queryByPrimaryKey
     */
    public FeatureSet queryByPrimaryKey(TableDescHelper tdh, String[] columns,
        CoordSys coordSys, PrimaryKey[] keys, QueryParams qp) throws Exception
    {
        List tuples = new ArrayList();
        for (int k = 0; k < keys.length; k++)
        {
            AttTuple tuple = new AttTuple();
            for (int i = 0; i < keys[k].getAttributeCount(); i++)
            {
                tuple.add(keys[k].getAttribute(i));
            }
            tuples.add(tuple);
        }
        return query(tdh, columns, coordSys, qp, new TupleFilter(idColumns(tdh), null, tuples));
    }

    /**
     * Reads the table and returns the features that the filter accepts.
     */
    private FeatureSet query(TableDescHelper tdh, String[] columns, CoordSys coordSys,
        QueryParams qp, Filter filter) throws Exception
    {
        Hashtable params = tdh.getParamList();
        List rows = new ArrayList();
        TableInfo table = read(tdh, rows);
        int xcol = columnIndex(table, (String) params.get("xcolumn"));
        int ycol = columnIndex(table, (String) params.get("ycolumn"));
        String[] ids = idColumns(tdh);
        int[] keyCols = new int[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            keyCols[i] = columnIndex(table, ids[i]);
        }
        int[] out;
        if (columns == null || columns.length == 0)
        {
            out = new int[table.getColumnCount()];
            for (int i = 0; i < out.length; i++)
            {
                out[i] = i;
            }
        }
        else
        {
            out = new int[columns.length];
            for (int i = 0; i < out.length; i++)
            {
                out[i] = columnIndex(table, columns[i]);
            }
        }
        String srsName = (String) params.get("srsname");
        CoordSys tableCoordSys = srsName == null ? null : CoordSysFactory.createCoordSys(srsName);
        if (coordSys == null)
        {
            coordSys = tableCoordSys;
        }
        CoordTransform toOutput = transform(tableCoordSys, coordSys);
        CoordTransform toSearch = filter.m_coordSys == null ? toOutput
            : transform(tableCoordSys, filter.m_coordSys);
        filter.prepare(table);

        String[] names = new String[out.length];
        int[] types = new int[out.length];
        for (int i = 0; i < out.length; i++)
        {
            names[i] = table.getColumnName(out[i]);
            types[i] = table.getColumnType(out[i]);
        }
        List features = new ArrayList();
        for (int r = 0; r < rows.size(); r++)
        {
            Attribute[] row = (Attribute[]) rows.get(r);
            DoublePoint p = point(row, xcol, ycol, toSearch);
            if (!filter.accept(row, p))
            {
                continue;
            }
            Attribute[] atts = new Attribute[out.length];
            for (int i = 0; i < out.length; i++)
            {
                atts[i] = row[out[i]];
            }
            VectorGeometry geometry = null;
            if (qp.isFeatureGeometry() && p != null)
            {
                if (toSearch != toOutput)
                {
                    p = point(row, xcol, ycol, toOutput);
                }
                geometry = new VectorGeometry(VectorGeometry.POINT,
                    new double[][] {{p.x, p.y}}, coordSys);
            }
            PrimaryKey key = null;
            if (qp.isPrimaryKey())
            {
                Attribute[] values = new Attribute[keyCols.length];
                for (int i = 0; i < keyCols.length; i++)
                {
                    values[i] = row[keyCols[i]];
                }
                key = new PrimaryKey(values);
            }
            features.add(new Feature(atts, geometry, key));
        }
        return new MemoryFeatureSet(new TableInfo(names, types), features);
    }

    /**
     * Reads the columns of the table and, when rows is not null, all its rows as Attribute
     * arrays.
     */
    private TableInfo read(TableDescHelper tdh, List rows) throws Exception
    {
        String tableName = (String) tdh.getParamList().get("tablename");
        Connection conn = ConnectionFactory.getConnection(m_url, m_props);
        try
        {
            Statement st = conn.createStatement();
            try
            {
                ResultSet rs = st.executeQuery("SELECT * FROM " + tableName);
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                String[] names = new String[n];
                int[] sqlTypes = new int[n];
                int[] types = new int[n];
                for (int i = 0; i < n; i++)
                {
                    names[i] = md.getColumnLabel(i + 1);
                    sqlTypes[i] = md.getColumnType(i + 1);
                    types[i] = attributeType(sqlTypes[i]);
                }
                while (rows != null && rs.next())
                {
                    Attribute[] row = new Attribute[n];
                    for (int i = 0; i < n; i++)
                    {
                        row[i] = readValue(rs, i + 1, sqlTypes[i], types[i]);
                    }
                    rows.add(row);
                }
                return new TableInfo(names, types);
            }
            finally
            {
                st.close();
            }
        }
        finally
        {
            ConnectionFactory.putConnection(conn);
        }
    }

    private static int attributeType(int sqlType)
    {
        switch (sqlType)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return Attribute.INTEGER;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return Attribute.DOUBLE;
            case Types.DATE:
            case Types.TIMESTAMP:
                return Attribute.DATE;
            case Types.BOOLEAN:
            case Types.BIT:
                return Attribute.BOOLEAN;
            default:
                return Attribute.STRING;
        }
    }

    private static Attribute readValue(ResultSet rs, int i, int sqlType, int type)
        throws SQLException
    {
        Object value;
        switch (type)
        {
            case Attribute.INTEGER:
                value = Long.valueOf(rs.getLong(i));
                break;
            case Attribute.DOUBLE:
                value = Double.valueOf(rs.getDouble(i));
                break;
            case Attribute.DATE:
                value = sqlType == Types.DATE ? (Object) rs.getDate(i) : rs.getTimestamp(i);
                break;
            case Attribute.BOOLEAN:
                value = Boolean.valueOf(rs.getBoolean(i));
                break;
            default:
                value = rs.getString(i);
        }
        return new Attribute(type, rs.wasNull() ? null : value);
    }

    /**
     * Returns the index of a column, or throws when the table has no such column.
     */
    private static int columnIndex(TableInfo table, String name) throws Exception
    {
        int i = table.getColumnIndex(name);
        if (i < 0)
        {
            throw new Exception("Column not found: " + name);
        }
        return i;
    }

    private static String[] idColumns(TableDescHelper tdh)
    {
        ParamArray ids = (ParamArray) tdh.getParamList().get("idcolumns");
        return ids == null ? new String[0] : ids.getValues();
    }

    private static CoordTransform transform(CoordSys from, CoordSys to)
    {
        return from == null || to == null ? null : new CoordTransform(from, to);
    }

    /**
     * Returns the point of a row, transformed when a transform is given, or null when a
     * coordinate is null.
     */
    private static DoublePoint point(Attribute[] row, int xcol, int ycol, CoordTransform t)
    {
        if (row[xcol].isNull() || row[ycol].isNull())
        {
            return null;
        }
        DoublePoint p = new DoublePoint(row[xcol].getDouble(), row[ycol].getDouble());
        if (t != null)
        {
            t.forward(p);
        }
        return p;
    }

    /**
     * Returns the number that statistics use for a value.
     */
    private static double key(Attribute a)
    {
        switch (a.getType())
        {
            case Attribute.STRING:
                return a.getString().length() == 0 ? 0 : a.getString().charAt(0);
            case Attribute.DATE:
                Calendar cal = Calendar.getInstance();
                cal.setTime(a.getDate());
                return cal.get(Calendar.YEAR);
            case Attribute.BOOLEAN:
                return a.getBoolean() ? 1 : 0;
            default:
                return a.getDouble();
        }
    }

    private static Histogram histogram(double[] keys, int n, boolean integral)
    {
        double lo = keys[0];
        double hi = keys[0];
        for (int i = 1; i < n; i++)
        {
            lo = Math.min(lo, keys[i]);
            hi = Math.max(hi, keys[i]);
        }
        double width;
        int bars;
        if (integral)
        {
            width = Math.ceil((hi - lo + 1) / MAX_BARS);
            lo -= 1;
            bars = (int) Math.ceil((hi - lo) / width);
        }
        else
        {
            width = (hi - lo) / MAX_BARS;
            bars = width == 0 ? 1 : MAX_BARS;
        }
        double[] cutOffs = new double[bars];
        int[] counts = new int[bars];
        for (int b = 0; b < bars; b++)
        {
            cutOffs[b] = lo + width * (b + 1);
        }
        for (int i = 0; i < n; i++)
        {
            int b = width == 0 ? 0 : (int) Math.ceil((keys[i] - lo) / width) - 1;
            counts[Math.max(0, Math.min(bars - 1, b))]++;
        }
        return new Histogram(width, cutOffs, counts);
    }

    /**
     * Decides which rows a query returns. The point handed to accept is the row's point in the
     * filter's coordinate system (the requested one when null), or null.
     */
    private static class Filter
    {
        final CoordSys m_coordSys;

        Filter(CoordSys coordSys)
        {
            m_coordSys = coordSys;
        }

        void prepare(TableInfo table) throws Exception
        {
        }

        boolean accept(Attribute[] row, DoublePoint p)
        {
            return true;
        }
    }

    /**
     * Accepts the rows whose columns meet all values of any tuple, each by its operator
     * (equality when there are no operators).
     */
    private static class TupleFilter extends Filter
    {
        private final String[] m_names;
        private final AttOperator[] m_ops;
        private final List m_tuples;
        private int[] m_cols;

        TupleFilter(String[] names, AttOperator[] ops, List tuples)
        {
            super(null);
            m_names = names;
            m_ops = ops;
            m_tuples = tuples;
        }

        void prepare(TableInfo table) throws Exception
        {
            m_cols = new int[m_names.length];
            for (int i = 0; i < m_names.length; i++)
            {
                m_cols[i] = columnIndex(table, m_names[i]);
            }
        }

        boolean accept(Attribute[] row, DoublePoint p)
        {
            for (int t = 0; t < m_tuples.size(); t++)
            {
                AttTuple tuple = (AttTuple) m_tuples.get(t);
                boolean match = tuple.size() == m_cols.length;
                for (int i = 0; match && i < m_cols.length; i++)
                {
                    AttOperator op = m_ops == null ? AttOperator.eq : m_ops[i];
                    match = op.matches(row[m_cols[i]], tuple.get(i));
                }
                if (match)
                {
                    return true;
                }
            }
            return false;
        }
    }
}
