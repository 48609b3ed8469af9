package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

/**
 * Utilities for converting text to safe values that can be placed in Javascript code. 
 */
@BridgeMethodsAdded
public class JavascriptUtil {
    /**
     * Escape special characters in the given string for use in Javascript source code.
     * 
     * <p>
     * Notably, this escapes backslashes, single quotes, double quotes, and newlines to 
     * ensure the string does not prematurely terminate, or add additional lines, to the
     * source code. 
     * </p>
     *  
     * <p>
     * Note, this method will not ensure that the given string is valid Javascript. 
     * Embedded NUL characters (0x00) are written as a Unicode escape.  
     * </p>
     * 
     * @param s  The source string in which to escape.
     * @return  A string with all characters that could e interpreted as a javascript control
     *          character escaped. 
     */
    static public String escapeJs(String s) {
        if (s == null) {
            throw new IllegalArgumentException("The parameter s must be non-null.");
        }
        final char[] chars = s.toCharArray();
        StringBuffer result = new StringBuffer(chars.length);
        for (int i = 0; i < chars.length; i++) {
            result.append(escapeChar(chars[i]));
        }
        return result.toString();
    }
    
    static public char[] escapeChar(char c) {
        if (c == '\'') {
            return new char[] {'\\', '\'' };
        }
        if (c == '"') {
            return new char[] {'\\', '"' };
        }
        if (c == '\b') {
            return new char[] {'\\', 'b' };
        }
        if (c == '\f') {
            return new char[] {'\\', 'f' };
        }
        if (c == '\n') {
            return new char[] {'\\', 'n' };
        }
        if (c == '\0') {
            return new char[] {'\\', 'u', '0', '0', '0', '0' };
        }
        if (c == '\r') {
            return new char[] {'\\', 'r' };
        }
        if (c == '\t') {
            return new char[] {'\\', 't' };
        }
        if (c == '\u000b') {
            return new char[] {'\\', 'v' };
        }
        if (c == '\\') {
            return new char[] {'\\', '\\' };
        }
        
        if (c >= 32 && c < 127) {
            return new char[] {c }; // printable character, no change.
        }
        
        String hex = Integer.toHexString(c).toUpperCase();
        while (hex.length() < 4) {
            hex = "0" + hex;
        }
        
        char[] result = new char[hex.length() + 2];
        result[0] = '\\';
        result[1] = 'u';
        hex.getChars(0, hex.length(), result, 2);
        
        return result;
    }
}
