package com.zalberio.mjm.util;

import org.jdom.Element;

/**
 * An attribute of a custom tag: its name, whether it is required, the type
 * of its value and the value that the application builder starts with.
 * It is read from a tag library descriptor <code>attribute</code> element,
 * and written back in the same form with a <code>value</code> child added.
 */
public class TagAttribute {
    private static final String ATTRIBUTE_TAG = "attribute";
    private static final String NAME_TAG = "name";
    private static final String REQUIRED_TAG = "required";
    private static final String TYPE_TAG = "type";
    private static final String VALUE_TAG = "value";
    private static final Class[] PRIMITIVES = {Boolean.TYPE, Byte.TYPE,
        Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE,
        Double.TYPE};

    /** The type of the attribute's value; String unless told otherwise. */
    protected Class m_type = String.class;

    private String m_name;
    private boolean m_required;
    private String m_value;

    /**
     * Reads an attribute element: a descriptor's, or one written by
     * {@link #toXML()}.
     *
     * @param attrElem the <code>attribute</code> element
     */
    public TagAttribute(Element attrElem) {
        m_name = attrElem.getChildTextTrim(NAME_TAG);
        String required = attrElem.getChildTextTrim(REQUIRED_TAG);
        m_required = "true".equalsIgnoreCase(required) || "yes".equalsIgnoreCase(required);
        String type = attrElem.getChildTextTrim(TYPE_TAG);
        if (type != null) {
            m_type = typeFor(type);
        }
        m_value = attrElem.getChildText(VALUE_TAG);
    }

    /**
     * Returns the attribute name.
     *
     * @return the name
     */
    public String getName() {
        return m_name;
    }

    /**
     * Sets the value of the attribute from its text form.
     *
     * @param value the value text, or null for none
     */
    public void setValueFromString(String value) {
        m_value = value;
    }

    /**
     * Writes the attribute as an <code>attribute</code> element.
     *
     * @return the element
     */
    public Element toXML() {
        Element attribute = new Element(ATTRIBUTE_TAG);
        attribute.addContent(new Element(NAME_TAG).setText(m_name));
        attribute.addContent(new Element(REQUIRED_TAG).setText(String.valueOf(m_required)));
        attribute.addContent(new Element(TYPE_TAG).setText(m_type.getName()));
        if (m_value != null) {
            attribute.addContent(new Element(VALUE_TAG).setText(m_value));
        }
        return attribute;
    }

    private static Class typeFor(String name) {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i].getName().equals(name)) {
                return PRIMITIVES[i];
            }
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return String.class;
        }
    }
}
