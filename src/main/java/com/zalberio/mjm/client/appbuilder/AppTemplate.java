package com.zalberio.mjm.client.appbuilder;

import org.jdom.Element;

/**
 * A template of the application builder, kept as the
 * <code>app_template</code> element that the client wrote. Templates are
 * told apart by their <code>name</code> attribute.
 */
public class AppTemplate
{
    private static final String APP_TEMPLATE_TAG = "app_template";
    private static final String NAME_ATTR = "name";

    private Element m_template = new Element(APP_TEMPLATE_TAG);

    /**
     * Creates an empty template, to be filled by {@link #set(Element)}.
     */
    public AppTemplate()
    {
    }

    /**
     * Sets the template from an <code>app_template</code> element, which is
     * copied.
     *
     * @param template the element
     */
    public void set(Element template)
    {
        m_template = (Element) template.clone();
    }

    /**
     * Returns a copy of the template element.
     *
     * @return the <code>app_template</code> element
     */
    public Element toXML()
    {
        return (Element) m_template.clone();
    }

    /**
     * Two templates are equal when they have the same name.
     *
     * @param o the other object
     * @return true if equal
     */
    public boolean equals(Object o)
    {
        return o instanceof AppTemplate && getName().equals(((AppTemplate) o).getName());
    }

    /**
     * Returns the hash code of the name, so that a template is saved under
     * the same file name each time.
     *
     * @return the hash code
     */
    public int hashCode()
    {
        return getName().hashCode();
    }

    private String getName()
    {
        String name = m_template.getAttributeValue(NAME_ATTR);
        return name == null ? "" : name;
    }
}
