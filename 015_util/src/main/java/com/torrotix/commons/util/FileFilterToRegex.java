package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.regex.Pattern;

/**
 * Converts a file filter (**&#47;*.txt) into a regex Pattern. 
 */
@BridgeMethodsAdded
public class FileFilterToRegex {

    /**
     * Converts a file filter (**&#47;*.txt) into a regex Pattern. 
     * @param input  the file filter
     * @return  the Pattern
     */
    static public Pattern convert(String input) {
        // Blank or null input leaves the buffer empty, so the compiled pattern is the empty regex.
        StringBuffer result = new StringBuffer();
        if (input != null && input.trim().length() > 0) {
            if (input.indexOf("**/") != -1) {
                int index;
                while ((index = input.indexOf("**/")) != -1) {
                    // Add each character up to the "**/"
                    for (int i = 0; i < index; i++) {
                        result.append(interpetCharacter(input.charAt(i)));
                    }
                    // match any number of directory levels
                    result.append("([^\\\\/]*[\\\\/])*"); 
                    
                    input = input.substring(index + 3);
                }
                // add whatever follows the last "**/"
                for (int i = 0; i < input.length(); i++) {
                    result.append(interpetCharacter(input.charAt(i)));
                }
            }
            else {
                for (int i = 0; i < input.length(); i++) {
                    result.append(interpetCharacter(input.charAt(i)));
                }
            }
        }
        return Pattern.compile(result.toString());
    }
    
    static private String interpetCharacter(char c) {
        String result = null;
        if (c == '*') {
            // '*' stays within one path segment because it excludes both separators.
            result = "[^\\\\/]*";
        }
        else if (c == '?') {
            // '?' maps to '.', so unlike '*' it can also match a separator.
            result = ".";
        }
        else if (c == '\\' || c == '/') {
            result = "[\\\\/]"; // both forward and back slashes
        }
        else if (c == '{' 
            || c == '}' 
            || c == '(' 
            || c == ')' 
            || c == '[' 
            || c == ']' 
            || c == '|' 
            || c == '+' 
            || c == '-' 
            || c == '^' 
            || c == '&' 
            || c == '.' 
            || c == '$' 
            ) {
            // These regex metacharacters are escaped so they match literally. Characters not
            // listed are appended unchanged.
            result = "\\" + c;
        }
        else {
            result = "" + c;
        }
        return result;
    }
    
}
