package com.zalberio.mjm.util;

import com.zalberio.mjm.MJMServiceType;

import java.io.File;
import java.lang.reflect.Field;

/**
 * A custom tag library that ships with the server, in client/ or one of
 * its service sub-folders. Its tags need the service whose sub-folder
 * holds the TLD, or no service when the TLD lies in client/ itself.
 */
public class MICustomTagLibrary extends CustomTagLibrary {
    /**
     * Reads a TLD.
     *
     * @param tld the descriptor file
     * @throws Exception if the descriptor cannot be read
     */
    public MICustomTagLibrary(File tld) throws Exception {
        readTLD(tld, serviceOf(tld.getAbsoluteFile().getParentFile().getName()),
                null, -1);
    }

    /**
     * Returns the service type whose lower-cased field name is the folder
     * name, or 0 when there is none.
     */
    private static int serviceOf(String folderName) throws Exception {
        Field[] fields = MJMServiceType.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().toLowerCase().equals(folderName)) {
                return fields[i].getInt(null);
            }
        }
        return 0;
    }
}
