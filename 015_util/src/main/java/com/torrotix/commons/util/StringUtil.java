package com.torrotix.commons.util;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null and the empty string.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Replaces every occurrence of find in src, literally (no regular expression).
     */
    public static String stringReplace(String src, String find, String replacement) {
        return src.replace(find, replacement);
    }
}
