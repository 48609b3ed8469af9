package com.torrotix.commons.graph;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public class EuclideanAlgorithm {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    /**
     * Finds the Greatest Common Divisor of the parameters.
     * @param a  the first value
     * @param b  the second value
     * @return the Greatest Common Divisor of the parameters.
     */
    public static int gcd(int a, int b) {
        // Java's % keeps the sign of the dividend, so negative inputs could produce a negative
        // result; they are rejected instead.
        if ((a < 0) || (b < 0)) {
            throw new IllegalArgumentException("The parameters a and b must be natural numbers.");
        }
        // gcd(0, 0) has no defined value; with one zero the other value is returned, e.g. gcd(0,
        // 5) = 5.
        if ((a == 0) && (b == 0)) {
            throw new IllegalArgumentException("The parameters a and b must not both be zero!");
        }
        // Each step keeps gcd(a, b) unchanged. Example gcd(12, 18): (12,18) -> (18,12) -> (12,6)
        // -> (6,0), giving 6; when a < b the first pass only swaps them.
        while (b != 0) {
            int c = a;
            a = b;
            b = c % b;
        }
        return a;
    }
    
    /**
     * Finds the Greatest Common Divisor of the parameters.
     * @param a  the first value
     * @param b  the second value
     * @return the Greatest Common Divisor of the parameters.
     */
    public static long gcd(long a, long b) {
        // Same rules as the int version.
        if ((a < 0) || (b < 0)) {
            throw new IllegalArgumentException("The parameters a and b must be natural numbers.");
        }
        if ((a == 0) && (b == 0)) {
            throw new IllegalArgumentException("The parameters a and b must not both be zero!");
        }
        while (b != 0) {
            long c = a;
            a = b;
            b = c % b;
        }
        return a;
    }
    
    /**
     * Finds the Least Common Multiple of the parameters.
     * @param a  the first value
     * @param b  the second value
     * @return the Least Common Multiple of the parameters.
     */
    public static int lcm(int a, int b) {
        // A zero operand returns 0 before gcd is called, so gcd(0, 0) never throws here. Negative
        // operands still reach gcd and throw.
        if ((a == 0) || (b == 0)) {
            return 0;
        }

        // Example lcm(4, 6): gcd is 2, then 4 / 2 = 2 and 2 * 6 = 12. The final multiplication is
        // unchecked, so an lcm beyond int range wraps.
        int gcd = gcd(a, b);
        // divide first so the intermediate product does not overflow
        return (a / gcd) * b;
    }
    
    /**
     * Finds the Least Common Multiple of the parameters.
     * @param a  the first value
     * @param b  the second value
     * @return the Least Common Multiple of the parameters.
     */
    public static long lcm(long a, long b) {
        if ((a == 0) || (b == 0)) {
            return 0;
        }

        // Same arithmetic as the int version, in long range.
        long gcd = gcd(a, b);
        // divide first so the intermediate product does not overflow
        return (a / gcd) * b;
    }

    //**********************************************************************************************
    // NOT PUBLIC
    //**********************************************************************************************

    /**
     * Prevents instantiation.
     */
    private EuclideanAlgorithm() {
    }
}
