package com.zalberio.mapj;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives the one commons-logging log that the servlets and their helpers
 * write to.
 */
public class MXJLog
{
    private static final Log m_log = LogFactory.getLog("com.zalberio.mapj");

    /**
     * Returns the shared log.
     *
     * @return the log of the map server
     */
    public static Log getLog()
    {
        return m_log;
    }

    /**
     * Returns the log of one part of the map server.
     *
     * @param name the name of the log, usually a class name
     * @return the log of that name
     */
    public static Log getLog(String name)
    {
        return LogFactory.getLog(name);
    }
}
