package com.zalberio.mjm.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A tag of a custom tag library as the application builder offers it: the
 * tag name and class, the services it needs (a sum of
 * {@link com.zalberio.mjm.MJMServiceType} constants) and its attributes.
 */
public class CustomTagWidget {
    private static final String WIDGET_TAG = "widget";
    private static final String NAME_ATTR = "name";
    private static final String CLASS_ATTR = "class";
    private static final String REQ_SERVICES_ATTR = "req_services";
    private static final String ATTRIBUTE_TAG = "attribute";

    private CustomTagLibrary m_tagLib;
    private String m_name;
    private String m_tagClassName;
    private int m_requiredServices;
    private List m_attributes;

    /**
     * Creates a widget.
     *
     * @param tagLib           the library the tag belongs to
     * @param name             the tag name
     * @param tagClassName     the class that implements the tag
     * @param requiredServices the services the tag needs
     * @param attributes       the tag's {@link TagAttribute}s
     */
    public CustomTagWidget(CustomTagLibrary tagLib, String name,
                           String tagClassName, int requiredServices,
                           List attributes) {
        m_tagLib = tagLib;
        m_name = name;
        m_tagClassName = tagClassName;
        m_requiredServices = requiredServices;
        m_attributes = attributes;
    }

    /**
     * Reads a widget from an element written by {@link #toXML()}.
     *
     * @param tagLib the library the tag belongs to
     * @param widget the <code>widget</code> element
     */
    public CustomTagWidget(CustomTagLibrary tagLib, Element widget) {
        this(tagLib, widget.getAttributeValue(NAME_ATTR),
             widget.getAttributeValue(CLASS_ATTR),
             Integer.parseInt(widget.getAttributeValue(REQ_SERVICES_ATTR)),
             new ArrayList());
        for (Iterator it = widget.getChildren(ATTRIBUTE_TAG).iterator(); it.hasNext();) {
            m_attributes.add(new TagAttribute((Element) it.next()));
        }
    }

    /**
     * Returns the class that implements the tag.
     *
     * @return the class name
     */
    public String getTagClassName() {
        return m_tagClassName;
    }

    /**
     * Returns the services the tag needs.
     *
     * @return a sum of service type constants, 0 for none
     */
    public int getRequiredServices() {
        return m_requiredServices;
    }

    /**
     * Returns the library the tag belongs to.
     *
     * @return the tag library
     */
    public CustomTagLibrary getTagLib() {
        return m_tagLib;
    }

    /**
     * Writes the widget as a <code>widget</code> element.
     *
     * @return the element
     */
    public Element toXML() {
        Element widget = new Element(WIDGET_TAG);
        widget.setAttribute(NAME_ATTR, m_name);
        widget.setAttribute(CLASS_ATTR, m_tagClassName);
        widget.setAttribute(REQ_SERVICES_ATTR, String.valueOf(m_requiredServices));
        for (Iterator it = m_attributes.iterator(); it.hasNext();) {
            widget.addContent(((TagAttribute) it.next()).toXML());
        }
        return widget;
    }
}
