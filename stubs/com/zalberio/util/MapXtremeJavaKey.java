// Stand-in: the registration-key check, which always refuses.
package com.zalberio.util;

/**
 * Stand-in for the registration-key check of the web service. It always
 * refuses: no key is made and nothing passes it, so the constructor throws.
 */
public class MapXtremeJavaKey
{
    /**
     * Checks the registration key; there is none, so this always throws.
     *
     * @throws Exception always, saying that no valid registration key was found
     */
    public MapXtremeJavaKey() throws Exception
    {
        throw new Exception("No valid registration key found: the web service is not registered.");
    }

    /**
     * Returns the name the key is registered to. Never reached, since the
     * constructor refuses.
     *
     * @return nothing; this always throws
     */
    public String getRegistrationName()
    {
        throw new IllegalStateException("Not registered");
    }
}
