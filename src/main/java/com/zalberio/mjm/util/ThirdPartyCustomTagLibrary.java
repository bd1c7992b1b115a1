package com.zalberio.mjm.util;

import java.io.File;

import org.jdom.Element;

/**
 * A custom tag library of another party, named by a
 * <code>&lt;taglib uri="..."&gt;</code> entry of manager.xml. The entry's
 * <code>widget</code> children, named after the tags, may give a tag the
 * services it needs (<code>req_services</code>) and start values for its
 * attributes (<code>&lt;attribute name="..." value="..."/&gt;</code>).
 * Tags that need a service that is not available are left out.
 */
public class ThirdPartyCustomTagLibrary extends CustomTagLibrary {
    private static final String ATTRIBUTE_TAG = "attribute";

    /**
     * Reads a third-party TLD with the settings of its manager.xml entry.
     *
     * @param tld               the descriptor file
     * @param entry             the <code>taglib</code> entry of manager.xml
     * @param availableServices the services that are available
     * @throws Exception if the descriptor or a tag class cannot be read
     */
    public ThirdPartyCustomTagLibrary(File tld, Element entry,
                                      int availableServices) throws Exception {
        readTLD(tld, 0, entry, availableServices);
    }

    /**
     * Creates a {@link ThirdPartyTagAttribute}, typed after the tag class's
     * setter and holding the entry's value.
     */
    protected TagAttribute createAttribute(Element attribute, Element widgetSettings,
                                           String tagClassName) throws Exception {
        Element value = findNamed(widgetSettings, ATTRIBUTE_TAG,
                                  attribute.getChildTextTrim("name"));
        return new ThirdPartyTagAttribute(attribute, value, Class.forName(
            tagClassName, false, ThirdPartyCustomTagLibrary.class.getClassLoader()));
    }
}
