package com.zalberio.mjm.util;

import org.jdom.Element;

/**
 * The map preferences as a <code>preferences</code> element: the preferred
 * directory, whether the client is remote, the mime type and whether
 * responses are to be human readable, each a child element that is left
 * out when it has no value.
 */
public class PreferencesElement extends Element {
    private static final String PREFERENCES_TAG = "preferences";
    private static final String DIRECTORY_TAG = "directory";
    private static final String REMOTE_TAG = "remote";
    private static final String MIME_TAG = "mime";
    private static final String HUMAN_READABLE_TAG = "human-readable";

    /**
     * Creates preferences without values.
     */
    public PreferencesElement() {
        super(PREFERENCES_TAG);
    }

    /**
     * Creates preferences from their values.
     *
     * @param directory     the preferred directory, or null
     * @param remote        "true" if the client is remote, or null
     * @param mime          the mime type, or null
     * @param humanReadable "true" if responses are to be human readable, or null
     */
    public PreferencesElement(String directory, String remote, String mime,
                              String humanReadable) {
        this();
        addValue(DIRECTORY_TAG, directory);
        addValue(REMOTE_TAG, remote);
        addValue(MIME_TAG, mime);
        addValue(HUMAN_READABLE_TAG, humanReadable);
    }

    /**
     * Copies preferences, so that the copy can go into another document.
     *
     * @param prefs the preferences to copy
     */
    public PreferencesElement(PreferencesElement prefs) {
        this((Element) prefs);
    }

    /**
     * Reads preferences from a <code>preferences</code> element.
     *
     * @param prefs the element
     */
    public PreferencesElement(Element prefs) {
        this(prefs.getChildText(DIRECTORY_TAG), prefs.getChildText(REMOTE_TAG),
             prefs.getChildText(MIME_TAG), prefs.getChildText(HUMAN_READABLE_TAG));
    }

    /**
     * Returns the preferred directory.
     *
     * @return the directory, or null
     */
    public String getDirectory() {
        return getChildText(DIRECTORY_TAG);
    }

    /**
     * Returns whether the client is remote.
     *
     * @return "true" or "false", or null
     */
    public String isRemote() {
        return getChildText(REMOTE_TAG);
    }

    /**
     * Returns the mime type.
     *
     * @return the mime type, or null
     */
    public String getMime() {
        return getChildText(MIME_TAG);
    }

    /**
     * Returns whether responses are to be human readable.
     *
     * @return "true" or "false", or null
     */
    public String isHumanReadable() {
        return getChildText(HUMAN_READABLE_TAG);
    }

    private void addValue(String name, String value) {
        if (value != null) {
            addContent(new Element(name).setText(value));
        }
    }
}
