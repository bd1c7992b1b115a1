package com.zalberio.dp;

/**
 * The columns of a table or of a feature set: their names and attribute types.
 */
public class TableInfo
{
    private final String[] m_names;
    private final int[] m_types;

    /**
     * Creates a table description.
     *
     * @param names the column names
     * @param types the attribute type of each column (Attribute.STRING ...)
     */
    public TableInfo(String[] names, int[] types)
    {
        m_names = names;
        m_types = types;
    }

    /**
     * Returns the number of columns.
     *
     * @return the column count
     */
    public int getColumnCount()
    {
        return m_names.length;
    }

    /**
     * Returns the name of a column.
     *
     * @param i the column index
     * @return the name
     */
    public String getColumnName(int i)
    {
        return m_names[i];
    }

    /**
     * Returns the attribute type of a column.
     *
     * @param i the column index
     * @return one of the Attribute type constants
     */
    public int getColumnType(int i)
    {
        return m_types[i];
    }

    /**
     * Finds a column by name, ignoring case as SQL does for plain names.
     *
     * @param name the column name
     * @return its index, or -1 when there is no such column
     */
    public int getColumnIndex(String name)
    {
        for (int i = 0; i < m_names.length; i++)
        {
            if (m_names[i].equalsIgnoreCase(name))
            {
                return i;
            }
        }
        return -1;
    }
}
