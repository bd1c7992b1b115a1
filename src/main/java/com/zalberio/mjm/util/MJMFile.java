package com.zalberio.mjm.util;

import java.io.File;

/**
 * A file of the server as the client sees it: a path that the server gave,
 * and whether the server said it is a directory. The client cannot look
 * at the server's file system, so it asks this object instead.
 */
public class MJMFile extends File {
    private boolean m_isDirectory;

    /**
     * Creates a server file.
     *
     * @param path        the path on the server
     * @param isDirectory whether the server reported a directory
     */
    public MJMFile(String path, boolean isDirectory) {
        super(path);
        m_isDirectory = isDirectory;
    }

    /**
     * Returns whether the server reported this file as a directory.
     *
     * @return true for a directory
     */
    public boolean isDirectory() {
        return m_isDirectory;
    }

    /**
     * Returns a path in the form that a request sends to the server. The
     * client keeps server paths as the server gave them, so the path is
     * sent unchanged.
     *
     * @param path a path on the server
     * @return the path to send
     */
    public static String getServerPath(String path) {
        return path;
    }
}
