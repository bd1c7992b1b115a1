package com.zalberio.mjm;

/**
 * The services the manager knows. Each constant is a bit, so that a set of
 * services is their sum. The lower-cased name of each constant is the
 * service's name: the servlet init parameter that gives its URL and the
 * folder below client/ that holds its client files. Every field of this
 * class is such a constant.
 */
public class MJMServiceType
{
    /** The map server. */
    public static final int MAPXTREME = 1;

    /** The geocoding server. */
    public static final int MAPMARKER = 2;

    /** The routing server. */
    public static final int ROUTING = 4;

    /** The named resource server. */
    public static final int NAMED_RESOURCE = 8;
}
