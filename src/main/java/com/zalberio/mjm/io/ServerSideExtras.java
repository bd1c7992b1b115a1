package com.zalberio.mjm.io;

/**
 * The ServerSideExtras interface is used to flag a request as needing a server-side only
 * component in order to support its use.
 */
public interface ServerSideExtras { }
