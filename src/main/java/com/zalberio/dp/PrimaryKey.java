package com.zalberio.dp;

/**
 * The primary key of a feature: the values of its table's id columns, in their order.
 */
public class PrimaryKey
{
    private final Attribute[] m_key;

    /**
     * Creates a key.
     *
     * @param key the values of the id columns
     */
    public PrimaryKey(Attribute[] key)
    {
        m_key = key;
    }

    /**
     * Returns the number of values.
     *
     * @return the number of id columns
     */
    public int getAttributeCount()
    {
        return m_key.length;
    }

    /**
     * Returns one value of the key.
     *
     * @param i its position
     * @return the value
     */
    public Attribute getAttribute(int i)
    {
        return m_key[i];
    }
}
