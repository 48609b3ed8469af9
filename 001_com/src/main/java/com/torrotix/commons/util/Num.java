package com.torrotix.commons.util;

/**
 * Static and Format methods for parsing and safe manipulation of numbers.
 *  
 */
public final class Num {
    /**
     * Parse the string to an Integer with radix 10.  If unable to do so,
     * return the supplied default value.  If the string is null return 
     * the supplied default value.  If the string cannot be parsed to 
     * an int, then return the supplied default.
     * 
     * @param s String to convert to a boxed integer.
     * @param defaultVal Default Integer value if string cannot be parsed.
     * @return Boxed integer value of the string or the supplied default value.
     */
    public static Integer parseBoxedInt(String s, Integer defaultVal) {
        // Input is trimmed, so " 42 " parses; null, blank, non-numeric and out-of-range input all
        // give defaultVal.
        Integer result = defaultVal;
        try {
            if (s != null) {
                result = Integer.valueOf(s.trim());
            }
        }
        catch (Exception e) {}
        return result;
    }
    
    /**
     * Parse the string to a Long, radix 10.  If unable to do so , 
     * return the supplied default value.  If the string is null return 
     * the supplied default value.  If the string cannot be parsed to 
     * a boxed long, return the supplied default value.
     * 
     * @param s String to convert to a boxed long.
     * @param defaultVal Default value to return if string cannot be parsed.
     * @return Boxed long value of the string or the supplied default value.
     */
    public static Long parseBoxedLong(String s, Long defaultVal) {
        Long result = defaultVal;
        try {
            if (s != null) {
                result = Long.valueOf(s.trim());
            }
        }
        catch (Exception e) {}
        return result;
    }
    
    /**
     * Parse the string to an int, radix 10.  If the string is null or 
     * cannot be parsed to an int, then return the supplied default.
     * 
     * @param s String to be converted to an integer.
     * @param defaultVal Default value to return if string cannot be parsed.
     * @return The integer value of the string or the supplied default value.
     */
    public static int parseInt(String s, int defaultVal) {
        int result = defaultVal;
        
        try {
            if (s != null) {
                // A value outside int range, such as "2147483648", fails to parse and gives
                // defaultVal.
                result = Integer.parseInt(s.trim());
            }
        }
        catch (Exception e) {}
        
        return result;
    }
    
    /** 
     * Parse the string to a long, radix 10.  If the string is null or cannot be parsed to
     * a long then return the supplied default.
     * 
     * @param s the value to be converted to a long.
     * @param defaultVal the default value to be returned if there is a problem parsing the
     *                   value passed in.
     * @return the long value of the string or the default value if problems are encountered.
     */
    public static long parseLong(String s, long defaultVal) {
        long result = defaultVal;
        
        try {
            if (s != null) {
                // Long.parseLong rejects a trailing "L" and decimals, so "5L" and "5.0" give
                // defaultVal.
                result = Long.parseLong(s.trim());
            }
        }
        catch (Exception e) {}
        
        return result;
    }
    
    /**
     * Long unboxing helper which avoids NPE. Consumers must manually check if value was 
     * null when passed in.
     */
    public static long safelyUnbox(Long value) {
        // A null input and a stored 0 both give 0 here.
        return value != null ? value : 0L;
    }
    
    /**
     * No instantiations, thanks.
     */
    private Num() {
        // Throwing stops instances being made even through reflection.
        throw new UnsupportedOperationException();
    }
}
