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

    public boolean equals(WebArchive webArchive) {
        if(m_warName.equalsIgnoreCase(webArchive.getName())) {
            return true;
        }
        return false;
    }
}
