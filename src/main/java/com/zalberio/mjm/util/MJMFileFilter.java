package com.zalberio.mjm.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

/**
 * Lets through the files whose extension is one of a list, and folders
 * when asked to. A request sends it to the server as a
 * <code>filter</code> element.
 */
public class MJMFileFilter implements FileFilter {
    private static final String FILTER_TAG = "filter";
    private static final String EXTENSION_TAG = "extension";
    private static final String DESCRIPTION_ATTR = "description";
    private static final String DIRECTORIES_ATTR = "directories";

    private String[] m_extensions = new String[0];
    private String m_description;
    private boolean m_acceptDirectories = true;

    /**
     * Creates an empty filter, to be filled by {@link #set(Element)}.
     */
    public MJMFileFilter() {
    }

    /**
     * Creates a filter that lets folders through.
     *
     * @param extensions  the extensions to let through, without the dot
     * @param description what the files are, for a file chooser
     */
    public MJMFileFilter(String[] extensions, String description) {
        this(extensions, description, true);
    }

    /**
     * Creates a filter.
     *
     * @param extensions        the extensions to let through, without the dot
     * @param description       what the files are, for a file chooser
     * @param acceptDirectories whether folders pass
     */
    public MJMFileFilter(String[] extensions, String description,
                         boolean acceptDirectories) {
        m_extensions = extensions;
        m_description = description;
        m_acceptDirectories = acceptDirectories;
    }

    /**
     * Says whether a file passes: a folder when folders pass, else a file
     * with one of the extensions, in any case.
     *
     * @param file the file
     * @return true if it passes
     */
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return m_acceptDirectories;
        }
        String name = file.getName().toLowerCase();
        for (int i = 0; i < m_extensions.length; i++) {
            if (name.endsWith("." + m_extensions[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the filter as a <code>filter</code> element.
     *
     * @return the element
     */
    public Element toXML() {
        Element filter = new Element(FILTER_TAG);
        if (m_description != null) {
            filter.setAttribute(DESCRIPTION_ATTR, m_description);
        }
        filter.setAttribute(DIRECTORIES_ATTR, String.valueOf(m_acceptDirectories));
        for (int i = 0; i < m_extensions.length; i++) {
            filter.addContent(new Element(EXTENSION_TAG).setText(m_extensions[i]));
        }
        return filter;
    }

    /**
     * Reads the filter from an element written by {@link #toXML()}.
     *
     * @param filter the <code>filter</code> element
     */
    public void set(Element filter) {
        m_description = filter.getAttributeValue(DESCRIPTION_ATTR);
        m_acceptDirectories = "true".equals(filter.getAttributeValue(DIRECTORIES_ATTR));
        List extensions = filter.getChildren(EXTENSION_TAG);
        m_extensions = new String[extensions.size()];
        for (int i = 0; i < m_extensions.length; i++) {
            m_extensions[i] = ((Element) extensions.get(i)).getText();
        }
    }

    /**
     * Two filters are equal when they let the same files through and have
     * the same description.
     *
     * @param o the other object
     * @return true if equal
     */
    public boolean equals(Object o) {
        if (!(o instanceof MJMFileFilter)) {
            return false;
        }
        MJMFileFilter that = (MJMFileFilter) o;
        return Arrays.equals(m_extensions, that.m_extensions)
            && m_acceptDirectories == that.m_acceptDirectories
            && (m_description == null ? that.m_description == null
                : m_description.equals(that.m_description));
    }

    /**
     * Returns a hash code that agrees with {@link #equals(Object)}.
     *
     * @return the hash code
     */
    public int hashCode() {
        return Arrays.hashCode(m_extensions) + (m_acceptDirectories ? 1 : 0);
    }
}
