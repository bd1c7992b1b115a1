package com.zalberio.coordsys;

import java.io.File;
import java.io.IOException;

/**
 * The NADCON datum shift grids: the folder they are read from.
 */
public class Nadcon
{
    private static File m_gridDir;

    /**
     * Sets the folder that holds the NADCON grid files.
     *
     * @param gridDir the folder
     * @throws IOException if it is not a readable folder
     */
    public static void init(File gridDir) throws IOException
    {
        if (!gridDir.isDirectory() || !gridDir.canRead())
        {
            throw new IOException("NADCON grid folder is not a readable folder: " + gridDir);
        }
        m_gridDir = gridDir;
    }
}
