package com.zalberio.dp;

/**
 * A comparison operator of an attribute condition, named in requests as eq, ne, lt, le, gt or
 * ge.
 */
public class AttOperator
{
    /** Equal. */
    public static final AttOperator eq = new AttOperator("eq");
    /** Not equal. */
    public static final AttOperator ne = new AttOperator("ne");
    /** Less than. */
    public static final AttOperator lt = new AttOperator("lt");
    /** Less than or equal. */
    public static final AttOperator le = new AttOperator("le");
    /** Greater than. */
    public static final AttOperator gt = new AttOperator("gt");
    /** Greater than or equal. */
    public static final AttOperator ge = new AttOperator("ge");

    private static final AttOperator[] m_all = {eq, ne, lt, le, gt, ge};

    private final String m_name;

    private AttOperator(String name)
    {
        m_name = name;
    }

    /**
     * Returns the operator of a name.
     *
     * @param name eq, ne, lt, le, gt or ge
     * @return the operator
     * @throws IllegalArgumentException for any other name
     */
    public static AttOperator getAttOperator(String name)
    {
        for (int i = 0; i < m_all.length; i++)
        {
            if (m_all[i].m_name.equals(name))
            {
                return m_all[i];
            }
        }
        throw new IllegalArgumentException("Unknown attribute operator: " + name);
    }

    /**
     * Tells whether a value meets this operator with an operand. A null value equals only a
     * null operand and orders with nothing.
     *
     * @param value the feature's value
     * @param operand the value of the condition
     * @return true when the condition holds
     */
    public boolean matches(Attribute value, Attribute operand)
    {
        if (value.isNull() || operand.isNull())
        {
            boolean same = value.isNull() && operand.isNull();
            return this == eq ? same : this == ne && !same;
        }
        int c = value.compareTo(operand);
        return this == eq ? c == 0 : this == ne ? c != 0 : this == lt ? c < 0
            : this == le ? c <= 0 : this == gt ? c > 0 : c >= 0;
    }
}
