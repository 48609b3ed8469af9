package com.torrotix.commons.util;

import java.lang.reflect.Array;
import java.util.Date;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class ObjectUtil {
//**********************************************************************************************
// CLASS
//**********************************************************************************************
    
    /**
     * Compares two objects for equality.
     * 
     * @param obj1
     *     An Object to compare.
     * @param obj2
     *     An Object to compare.
     * @return
     *     <code>true</code> if both Objects are null, the same reference, or equal,
     *     <code>false</code> otherwise.
     */
    public static boolean isEqual(Object obj1, Object obj2) {
        // The reference test covers the case where both are null. Only obj1.equals is ever called,
        // so obj2's equals is not consulted.
        return (obj1 == obj2) || (obj1 != null && obj1.equals(obj2));
    }
    
    //**********************************************************************************************
    // CLASS METHODS
    //**********************************************************************************************
    
    public static <T extends Comparable<T>> int compare(T obj1, T obj2) {
        // Nulls sort first. For example, compare(null, "a") is -1, compare("a", null) is 1, and
        // compare(null, null) is 0.
        if (obj1 == obj2) {
            return 0;
        }
        
        if (obj1 == null) {
            return -1;
        }
        
        if (obj2 == null) {
            return 1;
        }
        
        return obj1.compareTo(obj2);
    }
    
    public static Date clone(Date date) {
        return date == null ? null : (Date)date.clone();
    }
    
    public static String[] clone(String[] array) {
        return ArrayUtil.copy(array);
    }
    
    /**
     * Copies the specified array, truncating or padding if necessary, so
     * the copy has the specified length.  For all indices that are
     * valid in both the original array and the copy, the two arrays
     * will contain identical values.  For any indices that are valid
     * in the copy but not the original, the copy will contain
     * <tt>null</tt>.
     * Such indices will exist if and only if the specified length
     * is greater than that of the original array.
     * The resulting array is of the class <tt>newType</tt>.
     *
     * @param original the array to be copied
     * @param newLength the length of the copy to be returned
     * @param newType  should equal the class of the desired copy.
     * 
     * @return a copy of the original array, truncated or padded with nulls
     *     to obtain the specified length
     * 
     * @throws NegativeArraySizeException if <tt>newLength</tt> is negative
     * @throws NullPointerException if <tt>original</tt> or <tt>newType</tt> is null
     * @throws IllegalArgumentException if <tt>newType</tt> is not an array type
     * @throws ArrayStoreException if an element copied from
     *     <tt>original</tt> is not of a runtime type that can be stored in
     *     an array of class <tt>newType</tt>.
     */
    @SuppressWarnings("unchecked")
    public static <U,T> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType) {
        // Explicit checks so a null argument fails with a message instead of inside
        // Array.newInstance.
        if (original == null) {
            throw new NullPointerException("Original array can not be null");
        }
        if (newType == null) {
            throw new NullPointerException("New array type can not be null");
        }
        if (!newType.isArray()) {
            throw new IllegalArgumentException("New type must be an array");
        }

        Class<?> newComponentType = newType.getComponentType();
        
        int originalLength = original.length;
        
        // The component type comes from newType, so the result is, for example, a real String[]
        // even when original is an Object[].
        T[] result = (T[]) Array.newInstance(newComponentType, newLength);
        
        // For example, with a 5-element original, newLength 3 copies 3 elements. newLength 8
        // copies 5 and leaves 3 nulls at the end.
        System.arraycopy(original, 0, result, 0, Math.min(originalLength, newLength));
        
        return result;
    }
    
    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    
    private ObjectUtil() {
    }
}
