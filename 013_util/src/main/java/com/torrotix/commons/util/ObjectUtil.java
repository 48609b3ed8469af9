package com.torrotix.commons.util;

import com.fenmemex.ra.subsys.IdentifiableObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;

public final class ObjectUtil {
    /**
     * Tells if two objects can be considered equal. First identity is checked,
     * then the equals(Object) method.
     *
     * @param obj1  First object, can safely be null
     * @param obj2  Second object, can safely be null
     *
     * @return  True if a content-based comparison deemed them equal, otherwise false
     *
     * @see Object#equals(Object)
     */
    public static boolean isEqual(Object obj1, Object obj2) {
        return (obj1 == obj2) || ((obj1 != null) && obj1.equals(obj2));
    }

    /**
     * Tells if two objects can be considered equal. Two nulls are equal, a null and a
     * non-null are not, otherwise the equals(Object) method decides.
     *
     * @param obj1  First object, can safely be null
     * @param obj2  Second object, can safely be null
     *
     * @return  True if a content-based comparison deemed them equal, otherwise false
     *
     * @see Object#equals(Object)
     */

    public static boolean isEqualForNullable(Object obj1, Object obj2) {
        if(obj1 == null && obj2 == null){
            return true;
        }
        else if(obj1 != null && obj2 != null){
            return obj1.equals(obj2);
        }
        return false;
    }

    /**
     * Compares two objects and returns an integer indicating whether they are
     * less-than, equal-to, or greater-than. Null values are pre-checked for,
     * thus they are considered less-than non-null. This method is null-safe,
     * assuming T is not self-nullifying.
     *
     * @param obj1  First object, can be null
     * @param obj2  Second object, can be null
     *
     * @return  -1 if the first object is less-than the second, 0 if they are deemed
     *          identical, otherwise 1 if the first object is greater-than the second.
     */
    public static <T extends Comparable<T>> int compare(T obj1, T obj2) {
        if (obj1 == obj2) {
            return 0;
        }
        else if (obj1 == null) {
            // consider null to be smaller
            return -1;
        }
        else if (obj2 == null) {
            return 1;
        }
        else {
            return obj1.compareTo(obj2);
        }
    }

    /**
     * Copies the passed date.
     *
     * @param date  the date to copy
     *
     * @return  a copy of the date or null if the passed date is null
     */
    public static Date clone(Date date) {
        return (date == null ? null : (Date) date.clone());
    }

    /** Clones the array, handling null. */
    public static String[] clone(String[] array) {
        return ArrayUtil.copy(array);
    }

    /**
     * Copies and maybe fitt the specified array into an array of a different type.
     * <p>
     * This is similar to java.util.Arrays's copyOf method.
     *
     * @param <U>  The array type
     * @param <T>  The new array type
     * @param original  the array to be copied
     * @param newLength  the length of the copy to be returned
     * @param newType  the class of the copy to be returned
     *
     * @return  a copy of the original array, truncated or padded with nulls to obtain
     *          the specified length
     *
     * @throws IllegalArgumentException  if newType is not an array
     * @throws NullPointerException  if original or newType are null
     * @throws ArrayStoreException  if any element in the original array is not assignable to the new array
     */
    public static <U, T> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType) {
        Check.nonNull(original, "original");
        Check.nonNull(newType, "newType");

        if (!newType.isArray()) {
            throw new IllegalArgumentException("New type must be an array");
        }

        @SuppressWarnings("unchecked")
        Class<? extends T> newComponentType = (Class<? extends T>) newType.getComponentType();
        int originalLength = original.length;
        T[] result = (T[]) Array.newInstance(newComponentType, newLength);

        System.arraycopy(original, 0, result, 0, Math.min(originalLength, newLength));
        return result;
    }

    /**
     * Find the source location of a class.
     *
     * @param clazz The class.
     * @return the location of the class file.
     */
    public static String findLoadedClass(Class<?> clazz) {
        return String.valueOf(clazz.getResource(clazz.getSimpleName() + ".class"));
    }

    /**
     * Find an object by its ID in a list.
     *
     * @param objects  the objects to search through
     * @param id  the ID of the object to return
     *
     * @return  the object or null
     */
    public static <T> IdentifiableObject<T> findObjectById(
            Collection<? extends IdentifiableObject<T>> objects, T id) {
        IdentifiableObject<T> res = null;
        for (IdentifiableObject<T> obj : objects) {
            if (obj.getId().equals(id)) {
                res = obj;
            }
        }
        return res;
    }

    private ObjectUtil() {
        // private to prevent instantiation
    }
}
