package com.zalberio.mjm.util;

public class WebArchive {
    private String m_warName = null;
    private String m_isContext = null;

    public WebArchive() {
    }

    public WebArchive(String warName, String isContext) {
        m_warName = warName;
        m_isContext = isContext;
    }

    public WebArchive(String warName,boolean isContext) {
        m_warName = warName;
        m_isContext = isContext ? "true" : "false";
    }

    public String getName() {
        return m_warName;
    }

    public String isContext() {
        return m_isContext;
    }

    public String toString() {
        return m_warName;
    }

    public boolean equals(Object webArchive) {
        if(webArchive instanceof WebArchive &&
           m_warName.equalsIgnoreCase(((WebArchive) webArchive).getName())) {
            return true;
        }
        return false;
    }

    /**
     * Returns a hash code that agrees with equals, which ignores the case of
     * the name: each character counts in the case that equalsIgnoreCase
     * compares last.
     *
     * @return the hash code of the name
     */
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < m_warName.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(m_warName.charAt(i)));
        }
        return hash;
    }
}
