package com.torrotix.commons.util;

import java.util.regex.Pattern;

public class FileFilterToRegex {
    public static Pattern convert(String path) {
        StringBuffer result = new StringBuffer();
        if (path != null && path.trim().length() > 0) {
            if (path.indexOf("**/") != -1) {
                int index = -1;
                while ((index = path.indexOf("**/")) != -1) {
                    for (int i = 0; i < index; i++) {
                        result.append(
                            interpetCharacter(path.charAt(i)));
                    }
                    result.append("([^\\\\/]*[\\\\/])*");
                    path = path.substring(index + 3);
                }
                for (int i = 0; i < path.length(); i++) {
                    result.append(
                        interpetCharacter(path.charAt(i)));
                }
            }
            else {
                for (int i = 0; i < path.length(); i++) {
                    result.append(
                        interpetCharacter(path.charAt(i)));
                }
            }
        }
        
        // A null or blank path leaves the buffer empty, so the pattern is the empty regex.
        return Pattern.compile(result.toString());
    }
    
    private static String interpetCharacter(char c) {
        String result = null;
        if (c == '*') {
            result = "[^\\\\/]*";
        }
        else if (c == '?') {
            result = ".";
        }
        else if (c == '\\' || c == '/') {
            result = "[\\\\/]";
        }
        else if (
            c == '{' || c == '}' ||
            c == '(' || c == ')' ||
            c == '[' || c == ']' ||
            c == '|' || c == '+' ||
            c == '-' || c == '^' ||
            c == '&' || c == '.' ||
            c == '$') {
            result = "\\" + c;
        }
        else {
            result = "" + c;
        }
        
        return result;
    }
}
