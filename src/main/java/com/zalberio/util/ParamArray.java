package com.zalberio.util;

/**
 * A parameter that holds several values, such as the id columns of a table.
 */
public class ParamArray
{
    private final String[] m_values;

    /**
     * Creates the parameter.
     *
     * @param values the values
     */
    public ParamArray(String[] values)
    {
        m_values = values;
    }

    /**
     * Returns the values.
     *
     * @return the values
     */
    public String[] getValues()
    {
        return m_values;
    }
}
