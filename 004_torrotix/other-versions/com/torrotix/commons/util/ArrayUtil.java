/*
 * Returns defensive copies of object and primitive arrays, with one pair of methods per element
 * type. Each copy method passes null through as null and otherwise returns the array's clone. Each
 * copyNonNull method turns null into a zero-length array instead, so callers can loop over the
 * result without a null check.
 */
package com.torrotix.commons.util;

import java.lang.reflect.Array;

/**
 *  Simple functions for dealing with arrays.
 */
public final class ArrayUtil {
    /**
     * The primitive copyNonNull methods return these shared zero-length arrays. Every null input
     * gets the same instance, which does no harm because an empty array has no element to change.
     */
    private static final byte[] BYTE_EMPTY = new byte[0];
    private static final char[] CHAR_EMPTY = new char[0];
    private static final short[] SHORT_EMPTY = new short[0];
    private static final int[] INT_EMPTY = new int[0];
    private static final long[] LONG_EMPTY = new long[0];
    private static final float[] FLOAT_EMPTY = new float[0];
    private static final double[] DOUBLE_EMPTY = new double[0];
    private static final boolean[] BOOLEAN_EMPTY = new boolean[0];
    
    private ArrayUtil() {}
    
    /**
     * Array clone is shallow: after copy(new StringBuilder[]{sb}), both arrays refer to the same
     * sb, so element state is still shared with the source.
     */
    public static <T> T[] copy(T[] value) {
        if (value == null) {
            return null;
        }
        
        return value.clone();
    }

    /**
     * Array.newInstance builds an array whose component type is the given class, so the unchecked
     * cast to T[] matches the runtime type; for example emptyArray(String.class) yields a String[]
     * of length 0.
     */
    @SuppressWarnings("unchecked")
    private static <T> T[] emptyArray(Class<T> arrayClass) {
        return (T[])Array.newInstance(arrayClass, 0);
    }
    
    /**
     * Unlike the primitive versions, this makes a fresh empty array on every null call, because
     * the element type is known only through arrayClass.
     */
    public static <T> T[] copyNonNull(T[] value, Class<T> arrayClass) {
        if (value == null) {
            return emptyArray(arrayClass);
        }
        
        return value.clone();
    }
    
    public static boolean[] copy(boolean[] value) {
        if (value == null) {
            return null;
        }
        
        return value.clone();
    }
    
    public static boolean[] copyNonNull(boolean[] value) {
        if (value == null) {
            return BOOLEAN_EMPTY;
        }

        return value.clone();
    }
    
    public static byte[] copy(byte[] value) {
        if (value == null) {
            return null;
        }
        
        return value.clone();
    }
    
    public static byte[] copyNonNull(byte[] value) {
        if (value == null) {
            return BYTE_EMPTY;
        }

        return value.clone();
    }
    
    public static char[] copy(char[] value) {
        if (value == null) {
            return null;
        }
        
        return value.clone();
    }
    
    public static char[] copyNonNull(char[] value) {
        if (value == null) {
            return CHAR_EMPTY;
        }

        return value.clone();
    }
    
    public static short[] copy(short[] value) {
        if (value == null) {
            return null;
        }
        
        return value.clone();
    }
    
    public static short[] copyNonNull(short[] value) {
        if (value == null) {
            return SHORT_EMPTY;
        }

        return value.clone();
    }
    
    public static int[] copy(int[] value) {
        if (value == null) {
            return null;
        }
        
        return value.clone();
    }
    
    public static int[] copyNonNull(int[] value) {
        if (value == null) {
            return INT_EMPTY;
        }

        return value.clone();
    }
    
    public static long[] copy(long[] value) {
        if (value == null) {
            return null;
        }
        
        return value.clone();
    }
    
    public static long[] copyNonNull(long[] value) {
        if (value == null) {
            return LONG_EMPTY;
        }

        return value.clone();
    }
    
    public static float[] copy(float[] value) {
        if (value == null) {
            return null;
        }
        
        return value.clone();
    }
    
    public static float[] copyNonNull(float[] value) {
        if (value == null) {
            return FLOAT_EMPTY;
        }

        return value.clone();
    }
    
    public static double[] copy(double[] value) {
        if (value == null) {
            return null;
        }
        
        return value.clone();
    }
    
    public static double[] copyNonNull(double[] value) {
        if (value == null) {
            return DOUBLE_EMPTY;
        }

        return value.clone();
    }
}
