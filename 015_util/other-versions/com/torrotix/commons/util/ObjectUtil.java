package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.lang.reflect.Array;
import java.util.Date;

/**
 * Object utilities.
 */
@BridgeMethodsAdded
public final class ObjectUtil {

    /**
     * Identity covers both-null; otherwise the result is obj1.equals(obj2), so a null obj1 with a
     * non-null obj2 is false.
     */
    public static boolean isEqual(final Object obj1,

            final Object obj2) {

        return (obj1 == obj2) || ((obj1 != null) && obj1.equals(obj2));

    }
    
    /**
     * Compares two objects implementing {@link Comparable}:
     * 
     * <ul>
     *  <li>If the two arguments are the same object or are both {@code null}, 
     *  returns {@code 0}
     *  <li>If just the first argument is {@code null}, returns {@code -1}
     *  <li>If just the second argument is {@code null}, returns {@code 1}
     *  <li>If neither argument is {@code null}, returns 
     *  {@code obj1.compareTo(obj2)}
     * </ul>
     * 
     * @param   obj1 The first object to compare.
     * @param   obj2 The second object to compare.
     * 
     * @return  According to the logic specified above.
     */
    public static <T extends Comparable<T>> int compare(
            final T obj1, final T obj2) {
        
        // Same reference, including both null, counts as equal before any null checks.
        if (obj1 == obj2) {
            return 0;
        }
        
        // Nulls sort before every non-null value; compareTo is only reached with two non-null
        // arguments.
        if (obj1 == null) {
            return -1;
            
        } else if (obj2 == null) {
            return 1;
            
        } else {
            return obj1.compareTo(obj2);
        }
    }
    
    /**
     * Clones a {@link Date}.
     * 
     * @param   date The {@link Date} to clone.  May be {@code null}.
     * 
     * @return  {@code date} clone, or {@code null} if {@code date} is 
     * {@code null}.
     */
    public static Date clone(final Date date) {
        return (date == null ? null : (Date) date.clone());
    }
    
    @SuppressWarnings("deprecation")
    public static String[] clone(String[] array){
    	return ArrayUtil.copy(array);
    }
    
    
    /**
     * Equivalent of {@link java.util.Arrays#copyOf(Object[], int, Class)}.
     * @param <U> The old type.
     * @param <T> The new type.
     * @param original The array to copy.
     * @param newLength The new length.
     * @param newType The new type.
     * @return The new cast and resized array.
     */
    public static <U, T> T[] copyOf(final U[] original, 
            final int newLength, final Class<? extends T[]> newType) {
        
        // Both arguments are checked up front, and newType must be an array class because its
        // component type sizes the result.
        Check.nonNull(original, "original");
        Check.nonNull(newType, "newType");
        if (!newType.isArray()) {
            throw new IllegalArgumentException("New type must be an array");
        }
        
        // The raw cast is needed because getComponentType() returns Class<?>.
        @SuppressWarnings("unchecked")
        final Class<? extends T> newComponentType = 
            (Class) newType.getComponentType();
        
        final int originalLength = original.length;
            
        // Unchecked cast: the component type is taken from newType
        @SuppressWarnings("unchecked")
        final T[] result = (T[]) Array.newInstance(newComponentType, newLength);
        
        // Copies only the shorter length. With 5 elements and newLength 3, the result holds the
        // first 3; with newLength 8, slots 5 to 7 stay null. An element not assignable to the new
        // component type raises ArrayStoreException.
        System.arraycopy(original, 0, result, 0, 
            Math.min(originalLength, newLength));
        
        return result;
    }

    private ObjectUtil() {
    }

}
