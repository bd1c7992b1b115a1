package com.zalberio.dp;

import java.util.Vector;

/**
 * An ordered list of attribute values, one for each column of a multi-column condition.
 */
public class AttTuple
{
    private final Vector m_values = new Vector();

    /**
     * Appends a value.
     *
     * @param att the value
     */
    public void add(Attribute att)
    {
        m_values.add(att);
    }

    /**
     * Returns a value.
     *
     * @param i its position
     * @return the value
     */
    public Attribute get(int i)
    {
        return (Attribute) m_values.get(i);
    }

    /**
     * Returns the number of values.
     *
     * @return the size
     */
    public int size()
    {
        return m_values.size();
    }
}
