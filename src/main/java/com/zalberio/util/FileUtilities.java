package com.zalberio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for reading files.
 */
public class FileUtilities
{
    /**
     * Opens the file of the given name in the working directory or, when there is no such
     * file, the class-path resource of that name.
     *
     * @param name file name, relative to the working directory and to the class path
     * @return the opened stream, or null when neither holds the name
     * @throws IOException when the file exists but cannot be opened
     */
    public static InputStream getFileAsStream(String name) throws IOException
    {
        File file = new File(name);
        if (file.isFile())
        {
            return new FileInputStream(file);
        }
        return FileUtilities.class.getClassLoader().getResourceAsStream(name);
    }
}
