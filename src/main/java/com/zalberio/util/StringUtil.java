package com.zalberio.util;

/**
 * String helpers.
 */
public class StringUtil
{
    /**
     * Replaces a substring by another.
     *
     * @param text        the text to search
     * @param target      the substring to replace
     * @param replacement the text that takes its place
     * @param all         true to replace every occurrence, false for the
     *                    first one only
     * @return the text with the replacements made
     */
    public static String replace(String text, String target,
                                 String replacement, boolean all)
    {
        int index = text.indexOf(target);
        if (index < 0)
        {
            return text;
        }
        if (all)
        {
            return text.replace(target, replacement);
        }
        return text.substring(0, index) + replacement
            + text.substring(index + target.length());
    }
}
