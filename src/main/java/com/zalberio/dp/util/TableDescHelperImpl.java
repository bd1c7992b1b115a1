package com.zalberio.dp.util;

import com.zalberio.dp.TableDescHelper;

import java.util.Hashtable;

/**
 * A table description made of the Param elements of a layer's TableDescHelper element.
 */
public class TableDescHelperImpl implements TableDescHelper
{
    private final Hashtable m_params;

    /**
     * Creates the description.
     *
     * @param params the parameters, keyed by lower-case name; idcolumns holds a ParamArray and
     *  the others Strings
     */
    public TableDescHelperImpl(Hashtable params)
    {
        m_params = params;
    }

    /**
     * Returns the parameters; changes to the table change this description.
     *
     * @return the parameters
     */
    public Hashtable getParamList()
    {
        return m_params;
    }
}
