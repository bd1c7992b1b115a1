package com.zalberio.mapdefcontainer;

/**
 * Map definitions stored as files in a directory.
 */
public class FileMapDefContainer implements MapDefContainer
{
    private String m_directory;

    /**
     * Creates a container for a directory.
     *
     * @param directory the directory that holds the map definition files
     */
    public FileMapDefContainer(String directory)
    {
        m_directory = directory;
    }

    /**
     * Returns the directory of the container.
     *
     * @return the directory path
     */
    public String getDirectory()
    {
        return m_directory;
    }
}
