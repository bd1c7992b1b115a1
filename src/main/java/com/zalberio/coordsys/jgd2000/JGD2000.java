package com.zalberio.coordsys.jgd2000;

import java.io.File;
import java.io.IOException;

/**
 * The JGD2000 datum shift grids: the folder they are read from.
 */
public class JGD2000
{
    private static File m_gridDir;

    /**
     * Sets the folder that holds the JGD2000 grid files.
     *
     * @param gridDir the folder
     * @throws IOException if it is not a readable folder
     */
    public static void init(File gridDir) throws IOException
    {
        if (!gridDir.isDirectory() || !gridDir.canRead())
        {
            throw new IOException("JGD2000 grid folder is not a readable folder: " + gridDir);
        }
        m_gridDir = gridDir;
    }
}
