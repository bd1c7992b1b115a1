package com.zalberio.dp;

import java.sql.Timestamp;
import java.util.Date;

/**
 * A typed attribute value: a string, an integer (kept as a long), a floating point number, a
 * date or a boolean. A null value keeps its type. Two attributes are equal when their text forms
 * are equal, so a typed value equals the string that spells it.
 */
public class Attribute
{
    /** Type of a string value (a String). */
    public static final int STRING = 0;
    /** Type of an integer value (a Long). */
    public static final int INTEGER = 1;
    /** Type of a floating point value (a Double). */
    public static final int DOUBLE = 2;
    /** Type of a date value (a java.sql.Date or java.sql.Timestamp). */
    public static final int DATE = 3;
    /** Type of a boolean value (a Boolean). */
    public static final int BOOLEAN = 4;

    private static final String[] TYPE_NAMES = {"string", "int", "double", "date", "boolean"};

    private final int m_type;
    private final Object m_value;

    /**
     * Creates a string attribute.
     *
     * @param value the text, or null for a null value
     */
    public Attribute(String value)
    {
        this(STRING, value);
    }

    /**
     * Creates a copy of an attribute.
     *
     * @param att the attribute to copy
     */
    public Attribute(Attribute att)
    {
        this(att.m_type, att.m_value);
    }

    /**
     * Creates an attribute of a type.
     *
     * @param type one of STRING, INTEGER, DOUBLE, DATE, BOOLEAN
     * @param value a String, Long, Double, Date or Boolean to match the type, or null
     */
    public Attribute(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    /**
     * Returns the name of a type as the protocol writes it: string, int, double, date, boolean.
     *
     * @param type one of the type constants
     * @return the type name
     */
    public static String getTypeName(int type)
    {
        return TYPE_NAMES[type];
    }

    /**
     * Returns the type of this attribute.
     *
     * @return one of the type constants
     */
    public int getType()
    {
        return m_type;
    }

    /**
     * Tells whether the value is null.
     *
     * @return true for a null value
     */
    public boolean isNull()
    {
        return m_value == null;
    }

    /**
     * Returns the value as text.
     *
     * @return the text form, or null for a null value
     */
    public String getString()
    {
        return m_value == null ? null : m_value.toString();
    }

    /**
     * Returns a numeric value as a long.
     *
     * @return the value
     */
    public long getLong()
    {
        return ((Number) m_value).longValue();
    }

    /**
     * Returns a numeric value as a double.
     *
     * @return the value
     */
    public double getDouble()
    {
        return ((Number) m_value).doubleValue();
    }

    /**
     * Returns a date value.
     *
     * @return the date
     */
    public Date getDate()
    {
        return (Date) m_value;
    }

    /**
     * Returns a boolean value.
     *
     * @return the value
     */
    public boolean getBoolean()
    {
        return ((Boolean) m_value).booleanValue();
    }

    /**
     * Compares two values that are not null. A string compared with a typed value is read as a
     * value of that type first; numbers of either numeric type compare by value.
     *
     * @param other the attribute to compare with
     * @return a negative number, zero or a positive number as this value is less than, equal to
     *  or greater than the other
     * @throws IllegalArgumentException if a string cannot be read as the other value's type
     */
    public int compareTo(Attribute other)
    {
        Object a = m_value;
        Object b = other.m_value;
        int type = m_type;
        if (m_type == STRING && other.m_type != STRING)
        {
            type = other.m_type;
            a = parse(type, (String) a);
        }
        else if (other.m_type == STRING && m_type != STRING)
        {
            b = parse(type, (String) b);
        }
        if (type == INTEGER || type == DOUBLE)
        {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static Object parse(int type, String s)
    {
        s = s.trim();
        switch (type)
        {
            case INTEGER:
            case DOUBLE:
                return Double.valueOf(s);
            case DATE:
                return s.length() > 10 ? (Date) Timestamp.valueOf(s) : java.sql.Date.valueOf(s);
            default:
                return Boolean.valueOf(s);
        }
    }

    /**
     * Equal to an attribute with the same text form and the same null state.
     *
     * @param o the other object
     * @return true when equal
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof Attribute))
        {
            return false;
        }
        Attribute other = (Attribute) o;
        return isNull() == other.isNull() && toString().equals(other.toString());
    }

    /**
     * Returns the hash code of the text form.
     *
     * @return the hash code
     */
    public int hashCode()
    {
        return toString().hashCode();
    }

    /**
     * Returns the text form: dates as yyyy-mm-dd (with the time for timestamps), an empty string
     * for a null value.
     *
     * @return the text form
     */
    public String toString()
    {
        return m_value == null ? "" : m_value.toString();
    }
}
