package com.zalberio.mjm.io;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * <p>Title: com.zalberio.mjm.io.AllowedPanelsResponse</p>
 * <p>Description: Holds a list of the class names of allowed panels on the server</p>
 */

public class AllowedPanelsResponse extends MJMResponseImpl implements MJMDataIO {
    private static final String PANEL_TAG = "panel";
    private static final String CLASS_ATTR = "class";

    private List m_panels = new ArrayList(); // list of Strings

    public AllowedPanelsResponse() {
    }

    /**
     * Constructor
     * @param panels List of Strings
     */
    public AllowedPanelsResponse(List panels) {
        m_panels = panels;
    }

    public List getPanels() {
        return m_panels;
    }

    /**
     * Generates the Document to contain the result value
     * @return JDOM Element
     * @throws JDOMException
     */
    public Element writeData() throws JDOMException {
        Element root = new Element("data");
        Iterator i = m_panels.iterator();
        while (i.hasNext()) {
             String panel = (String) i.next();
             Element child = new Element(PANEL_TAG);
             child.setAttribute(CLASS_ATTR, panel);
             root.addContent(child);
        }
        return root;
    }

    public void readData(Element data) throws JDOMException {
        List children = data.getChildren(PANEL_TAG);
        Element child;
        for (Iterator i = children.iterator(); i.hasNext();) {
            child = (Element) i.next();
            m_panels.add(child.getAttributeValue(CLASS_ATTR));
        }
    }
}
