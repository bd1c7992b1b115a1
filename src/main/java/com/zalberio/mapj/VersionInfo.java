package com.zalberio.mapj;

/**
 * The version of the map server, as the status pages and fault responses
 * print it.
 */
public class VersionInfo
{
    private static final int MAJOR = 4;
    private static final int MINOR = 7;
    private static final int MAINTENANCE = 0;

    /**
     * Returns the full version, for example "4.7.0".
     *
     * @return the version in major.minor.maintenance form
     */
    public static String getFullVersion()
    {
        return MAJOR + "." + MINOR + "." + MAINTENANCE;
    }
}
