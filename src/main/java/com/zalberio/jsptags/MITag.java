package com.zalberio.jsptags;

/**
 * A JSP tag of the application builder that works on named beans. A
 * deployed application's request handler is given the bean names of all
 * the tags its page uses.
 */
public interface MITag
{
    /**
     * Returns the names of the beans this tag uses.
     *
     * @return the bean names, or null when it uses none
     */
    public String[] getBeans();
}
