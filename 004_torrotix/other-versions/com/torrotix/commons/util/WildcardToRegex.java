/*
 * Turns a shell-style wildcard string into a compiled regex Pattern: * matches any run of
 * characters, ? matches exactly one, and listed regex metacharacters are escaped so they match
 * themselves.
 */
package com.torrotix.commons.util;

import java.util.regex.Pattern;

public class WildcardToRegex {
    public static Pattern convert(String input) {
        StringBuffer result = new StringBuffer();
        
        // Null, empty or all-blank input skips the loop and compiles to an empty pattern;
        // otherwise each character maps separately, so "a*.txt" becomes a.*\.txt.
        if (input != null && input.trim().length() > 0) {
            for (int i = 0; i < input.length(); i++) {
                String converted = null;
                char c = input.charAt(i);
                
                if (c == '*') {
                    converted = ".*";
                }
                else if (c == '?') {
                    converted = ".";
                }
                else if (c == '{' || c == '}' ||
                    c == '(' || c == ')' ||
                    c == '[' || c == ']' ||
                    c == '|' || c == '+' ||
                    c == '-' || c == '^' ||
                    c == '&' || c == '.' ||
                    c == '$' || c == '\\') { 
                    converted = "\\" + c;
                }
                else {
                    converted = "" + c;
                }
                
                result.append(converted);
            }
        }
        
        return Pattern.compile(result.toString());
    }
}
