package com.zalberio.mjm.util;

import com.zalberio.xmlprot.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A custom tag library as the application builder sees it: the path of its
 * tag library descriptor (TLD), its prefix and its tags as
 * {@link CustomTagWidget}s. The subclasses read a TLD on the server; the
 * client reads the library from the <code>taglib</code> element that
 * {@link #toXML()} writes.
 */
public class CustomTagLibrary {
    private static final String TAGLIB_TAG = "taglib";
    private static final String FILE_ATTR = "file";
    private static final String PREFIX_ATTR = "prefix";
    private static final String WIDGET_TAG = "widget";

    private String m_filePath;
    private String m_prefix;
    private List m_widgets = new ArrayList();

    /**
     * Creates an empty library, to be filled by {@link #set(Element)}.
     */
    public CustomTagLibrary() {
    }

    /**
     * Reads a TLD, in either the JSP 1.1 or the 1.2 element names, and adds
     * a widget for each of its tags whose services are all available.
     *
     * @param tld               the descriptor file
     * @param requiredServices  the services that each tag needs unless its
     *                          settings say otherwise
     * @param settings          the element whose <code>widget</code>
     *                          children, named after the tags, hold the
     *                          tags' settings; or null
     * @param availableServices the services that are available
     * @throws Exception if the descriptor cannot be read
     */
    protected void readTLD(File tld, int requiredServices, Element settings,
                           int availableServices) throws Exception {
        Element root = XMLUtils.createSAXBuilder(false).build(tld).getRootElement();
        m_filePath = tld.getPath();
        m_prefix = tldText(root, "shortname", "short-name");
        for (Iterator it = root.getChildren("tag").iterator(); it.hasNext();) {
            Element tag = (Element) it.next();
            String name = tag.getChildTextTrim("name");
            String className = tldText(tag, "tagclass", "tag-class");
            Element widgetSettings = findNamed(settings, WIDGET_TAG, name);
            int services = requiredServices;
            if (widgetSettings != null && widgetSettings.getAttributeValue("req_services") != null) {
                services = Integer.parseInt(widgetSettings.getAttributeValue("req_services"));
            }
            if ((services & ~availableServices) != 0) {
                continue;
            }
            List attributes = new ArrayList();
            for (Iterator a = tag.getChildren("attribute").iterator(); a.hasNext();) {
                attributes.add(createAttribute((Element) a.next(), widgetSettings, className));
            }
            m_widgets.add(new CustomTagWidget(this, name, className, services, attributes));
        }
    }

    /**
     * Creates the attribute of a tag from its TLD element.
     *
     * @param attribute      the TLD <code>attribute</code> element
     * @param widgetSettings the settings of the tag, or null
     * @param tagClassName   the class that implements the tag
     * @return the attribute
     * @throws Exception if the attribute cannot be made
     */
    protected TagAttribute createAttribute(Element attribute, Element widgetSettings,
                                           String tagClassName) throws Exception {
        return new TagAttribute(attribute);
    }

    /**
     * Returns the child of an element that has the given tag name and
     * <code>name</code> attribute.
     *
     * @param parent the element to search, or null
     * @param tag    the tag name of the child
     * @param name   the value of its <code>name</code> attribute
     * @return the child, or null
     */
    protected static Element findNamed(Element parent, String tag, String name) {
        if (parent != null) {
            for (Iterator it = parent.getChildren(tag).iterator(); it.hasNext();) {
                Element child = (Element) it.next();
                if (name.equals(child.getAttributeValue("name"))) {
                    return child;
                }
            }
        }
        return null;
    }

    private static String tldText(Element element, String name11, String name12) {
        String text = element.getChildTextTrim(name11);
        return text != null ? text : element.getChildTextTrim(name12);
    }

    /**
     * Returns the path of the TLD.
     *
     * @return the path
     */
    public String getFilePath() {
        return m_filePath;
    }

    /**
     * Returns the prefix of the library, the TLD's short name.
     *
     * @return the prefix
     */
    public String getPrefix() {
        return m_prefix;
    }

    /**
     * Writes the library as a <code>taglib</code> element.
     *
     * @return the element
     */
    public Element toXML() {
        Element taglib = new Element(TAGLIB_TAG);
        taglib.setAttribute(FILE_ATTR, m_filePath);
        taglib.setAttribute(PREFIX_ATTR, m_prefix);
        for (Iterator it = m_widgets.iterator(); it.hasNext();) {
            taglib.addContent(((CustomTagWidget) it.next()).toXML());
        }
        return taglib;
    }

    /**
     * Reads the library from an element written by {@link #toXML()}.
     *
     * @param taglib the <code>taglib</code> element
     */
    public void set(Element taglib) {
        m_filePath = taglib.getAttributeValue(FILE_ATTR);
        m_prefix = taglib.getAttributeValue(PREFIX_ATTR);
        m_widgets = new ArrayList();
        for (Iterator it = taglib.getChildren(WIDGET_TAG).iterator(); it.hasNext();) {
            m_widgets.add(new CustomTagWidget(this, (Element) it.next()));
        }
    }
}
