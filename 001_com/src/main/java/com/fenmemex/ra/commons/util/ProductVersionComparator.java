package com.fenmemex.ra.commons.util;

import org.apache.commons.lang.StringUtils;

/**
 * Compares two product version strings.
 * 
 */
public class ProductVersionComparator {

    /**
     * Expected maximum length (in digit items) of a valid product version. (see {@link #assertProperVersionFormat(String)}).
     */
    public static Integer MAX_VERSION_LENGTH = 4;
    /**
     * Expected minimum length (in digit items) of a valid product version. (see {@link #assertProperVersionFormat(String)}).
     */
    public static Integer MIN_VERSION_LENGTH = 3;

    /**
     * Compares two product version strings.
     * The algorithm of comparison:
     * <pre>
     *  1. If any argument is not a valid product version throw {@link ProductVersionFormatException}.
     *  2. Split versions into arrays of string digits.
     *  3. Determine minimum length of versions. Now = min((v1.length, v2.length), MAX_VERSION_LENGTH).
     *  4. Start from item with index zero assume minimum length as above and compare each element of given versions.
     *  5. Return set indication positive or negative or zero on the value of comparison.
     * </pre>
     * 
     * @param compareCandidate - left hand side of comparison.
     * @param compareTo - right hand side of comparison.
     * @return positive value if compareCandidate &gt; compareTo, negative value  if compareCandidate &lt; compareTo and zero if they are equivalent.
     * @throws ProductVersionFormatException if <b>compareTo</b> or <b>compareCandidate</b> is not valid.
     */
	public static int compare(final String compareCandidate, final String compareTo) throws ProductVersionFormatException {
	    int result = 0;
	    
	    // Both inputs are validated before parsing, so parseInt below cannot throw for any part it
	    // reaches.
	    assertProperVersionFormat(compareTo);
	    assertProperVersionFormat(compareCandidate);
	    
        final String[] compareCandidateParts = StringUtils.split(compareCandidate, ".");
        final String[] compareToParts = StringUtils.split(compareTo, ".");
        // Only as many parts as the shorter version has are compared; extra trailing parts never
        // break a tie.
        int length = (compareCandidateParts.length <= compareToParts.length) 
                ? compareCandidateParts.length 
                        : compareToParts.length;
        
        // Parts past the fourth are ignored here, just as validation skips them.
        if (length > MAX_VERSION_LENGTH) {
            length = MAX_VERSION_LENGTH;
        }
                
        for (int i = 0; i < length; ++i) {
            // Parts compare as numbers, not text: "6.10.0" is after "6.9.0", and "6.01.0" equals
            // "6.1.0".
            final int compareCandidatePart = Integer.parseInt(compareCandidateParts[i]);
            final int compareToPart = Integer.parseInt(compareToParts[i]);
            if (compareCandidatePart < compareToPart) {
                result = -1;
                break;
            }
            else if (compareCandidatePart > compareToPart) {
                result = 1;
                break;
            }
        }
            
        return result;
    }
	
    /**
     * Determines if the left hand side is before the right.
     * 
     * @param compareCandidate - left hand side.
     * @param compareTo - right hand side
     * @return true if <b>compareCandidate</b> is before <b>compareTo</b> and false otherwise.
     * @see #compare(String, String)
     * @throws ProductVersionFormatException if <b>compareTo</b> or <b>compareCandidate</b> is not valid.
     */
    public static boolean isBefore(final String compareCandidate, final String compareTo) throws ProductVersionFormatException {
        return compare(compareCandidate, compareTo) < 0;
    }
    
    /**
     * Determines if the left hand side is after the right.
     * 
     * @param compareCandidate - left hand side.
     * @param compareTo - right hand side
     * @return true if <b>compareCandidate</b> is after <b>compareTo</b> and false otherwise.
     * @see #compare(String, String)
     * @throws ProductVersionFormatException if <b>compareTo</b> or <b>compareCandidate</b> is not valid.
     */
    public static boolean isAfter(final String compareCandidate, final String compareTo) throws ProductVersionFormatException {
        return compare(compareCandidate, compareTo) > 0;
    }    
    
    /**
     * Determines if the left hand side is after or equals the right.
     * 
     * @param compareCandidate - left hand side.
     * @param compareTo - right hand side
     * @return true if <b>compareCandidate</b> is after or equals <b>compareTo</b> and false otherwise.
     * @see #compare(String, String)
     * @throws ProductVersionFormatException if <b>compareTo</b> or <b>compareCandidate</b> is not valid.
     */
    public static boolean isAfterOrEquals(final String compareCandidate, final String compareTo) throws ProductVersionFormatException {
        return compare(compareCandidate, compareTo) >= 0;
    }
    
    static void assertProperVersionFormat(final String version) throws ProductVersionFormatException {
        /*
         * A valid product version is a string of decimal digits delimited by dots,
         * other than "dev", with at least MIN_VERSION_LENGTH parts. Only the first
         * MAX_VERSION_LENGTH parts are checked to be numbers.
         */
        final String[] parts = StringUtils.split(version, ".");
        // The checks are ordered so parts.length is read only when version is non-empty; split
        // returns null for null input. Split drops empty tokens, so "6..1.2" counts as three
        // parts.
        boolean good = !StringUtils.isEmpty(version) && !"dev".equals(version) && (parts.length >= MIN_VERSION_LENGTH);
        if (good) {
            int parts_length = parts.length;
            if (parts.length > MAX_VERSION_LENGTH) {
                // Only the first four parts must be numbers; "6.1.2.3.x" passes.
                parts_length = MAX_VERSION_LENGTH;
            }
            for (int i = 0; i < parts_length; ++i) {
                try {
                    // parseInt accepts a leading sign and rejects values above Integer.MAX_VALUE,
                    // so "-1.0.0" passes while a part too large for an int fails.
                    Integer.parseInt(parts[i]);
                }
                catch (NumberFormatException e) {
                    good = false;
                    break;
                }
            }
        }
        
        if (!good) {
            throw new ProductVersionFormatException();
        }
    }
}
