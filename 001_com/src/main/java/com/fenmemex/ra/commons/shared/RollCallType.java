package com.fenmemex.ra.commons.shared;

/**
 * Adding or reordering constants changes what numeric strings resolve to in fromString and
 * fromOrdinal.
 */
public enum RollCallType {

    KEEP_ALIVE;
    
    
    
    //---------------------------------------------------------------------------------------------
    /**
     * Gets the proper enum for incoming type; returns null on any exception.
     * @param typeString an identifyer for an enum, or null.
     * @return the proper enum, or null if passed null or in case of any problem.
     */
    public static RollCallType fromString(String typeString) {
        if(null == typeString) {
            return null;
        }
        RollCallType result = null;
        try {
            // valueOf is case-sensitive, so "keep_alive" fails here and falls through to the
            // ordinal attempt.
            result = RollCallType.valueOf(typeString);
        }
        catch(IllegalArgumentException ex) {
            // Expected in cases where unknown string is passed in.
            // Just return null.
        }
        // A numeric string is tried as an ordinal: "0" gives KEEP_ALIVE, while "1" or "abc" give
        // null.
        if(null == result) {
            // Not a known name; try it as an ordinal.
            try {
                result = RollCallType.fromOrdinal(Integer.parseInt(typeString));
            }
            catch(NumberFormatException ignored) {
                // Expected in cases where unknown string is passed in.
                // Just return null.
            }
        }
        return result;
    }
    
    //---------------------------------------------------------------------------------------------
    /**
     * Gets the proper enum for incoming ordinal; returns null on any exception.
     * @param typeOrdinal the ordinal of an enum, or null.
     * @return the proper enum, or null if passed null or in case of any problem.
     */
    public static RollCallType fromOrdinal(Integer typeOrdinal) {
        if(null == typeOrdinal) {
            return null;
        }
        RollCallType result = null;
        try {
            // An index that is negative or past the last constant throws; the catch turns that
            // into null.
            result = RollCallType.values()[typeOrdinal];
        }
        catch(Exception ignored) {
           // Catches too-big, negative, etc. ordinals.
        } 
        return result;
    }
}
