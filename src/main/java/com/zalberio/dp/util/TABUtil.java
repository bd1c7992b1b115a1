package com.zalberio.dp.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Reads the header of a .TAB table file.
 */
public class TABUtil
{
    /**
     * Says whether a .TAB file declares a raster table, that is whether its
     * definition holds a line <code>Type "RASTER"</code>.
     *
     * @param path the path of the .TAB file
     * @return true if the table is a raster table
     * @throws IOException if the file cannot be read
     */
    public static boolean tabReferencesRaster(String path) throws IOException
    {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                StringTokenizer tokens = new StringTokenizer(line, " \t\"");
                if (tokens.countTokens() >= 2
                    && tokens.nextToken().equalsIgnoreCase("Type"))
                {
                    return tokens.nextToken().equalsIgnoreCase("RASTER");
                }
            }
            return false;
        }
        finally
        {
            reader.close();
        }
    }
}
