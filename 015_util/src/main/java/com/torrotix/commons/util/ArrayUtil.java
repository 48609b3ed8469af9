package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.lang.reflect.Array;

/**
 * Utilities for array types.
 */
@BridgeMethodsAdded
public final class ArrayUtil {

    /**
     * A zero-length array has no elements to change, so each of these shared instances can be
     * handed to every caller. Repeated calls on null therefore return the same object, so identity
     * comparisons between results hold.
     */
    private static final boolean[] BOOLEAN_EMPTY = new boolean[0];
    private static final byte[] BYTE_EMPTY = new byte[0];
    private static final char[] CHAR_EMPTY = new char[0];
    private static final short[] SHORT_EMPTY = new short[0];
    private static final int[] INT_EMPTY = new int[0];
    private static final long[] LONG_EMPTY = new long[0];
    private static final float[] FLOAT_EMPTY = new float[0];
    private static final double[] DOUBLE_EMPTY = new double[0];

    /**
     * Get a copy of an array.
     * @param <T> The array type.
     * @param array The array.
     * @return A copy of the array. Null if the parameter is null.
     */
    public static <T> T[] copy(final T[] array) {
        // clone() gives a shallow copy. The new array is distinct, but its elements are the same
        // object references as in the source.
        return array == null ? null : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param <T> The array type.
     * @param array The array.
     * @param componentType The non-null component type. Only used if the array parameter is null in order to determine the empty array type to
     *        return.
     * @return A copy of the array. A non-null empty array if the array parameter is null.
     */
    public static <T> T[] copyNonNull(final T[] array, final Class<T> componentType) {
        // Null input yields a new empty array of componentType on each call, never null. A
        // non-null array is cloned and componentType is ignored.
        return array == null ? emptyArray(componentType) : array.clone();
    }

    /**
     * Create a new empty array T[0].
     * @param <T> The array type.
     * @param type The non-null element type.
     * @return The new empty array.
     */
    @SuppressWarnings("unchecked")
    private static <T> T[] emptyArray(final Class<T> type) {
        // Array.newInstance builds an array whose runtime type is componentType[]. The unchecked
        // cast to T[] therefore matches the real type, and callers storing into it will not see an
        // ArrayStoreException for T elements.
        return (T[]) Array.newInstance(type, 0);
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. Null if the parameter is null.
     */
    public static boolean[] copy(final boolean[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. A non-null empty array if the array parameter is null.
     */
    public static boolean[] copyNonNull(final boolean[] array) {
        // Null input returns the shared empty array rather than null. The same pattern holds for
        // every primitive copyNonNull below.
        return array == null ? BOOLEAN_EMPTY : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. Null if the parameter is null.
     */
    public static byte[] copy(final byte[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. A non-null empty array if the array parameter is null.
     */
    public static byte[] copyNonNull(final byte[] array) {
        return array == null ? BYTE_EMPTY : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. Null if the parameter is null.
     */
    public static char[] copy(final char[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. A non-null empty array if the array parameter is null.
     */
    public static char[] copyNonNull(final char[] array) {
        return array == null ? CHAR_EMPTY : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. Null if the parameter is null.
     */
    public static short[] copy(final short[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. A non-null empty array if the array parameter is null.
     */
    public static short[] copyNonNull(final short[] array) {
        return array == null ? SHORT_EMPTY : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. Null if the parameter is null.
     */
    public static int[] copy(final int[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. A non-null empty array if the array parameter is null.
     */
    public static int[] copyNonNull(final int[] array) {
        return array == null ? INT_EMPTY : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. Null if the parameter is null.
     */
    public static long[] copy(final long[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. A non-null empty array if the array parameter is null.
     */
    public static long[] copyNonNull(final long[] array) {
        return array == null ? LONG_EMPTY : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. Null if the parameter is null.
     */
    public static float[] copy(final float[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. A non-null empty array if the array parameter is null.
     */
    public static float[] copyNonNull(final float[] array) {
        return array == null ? FLOAT_EMPTY : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. Null if the parameter is null.
     */
    public static double[] copy(final double[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * Get a copy of an array.
     * @param array The array.
     * @return A copy of the array. A non-null empty array if the array parameter is null.
     */
    public static double[] copyNonNull(final double[] array) {
        return array == null ? DOUBLE_EMPTY : array.clone();
    }

    /**
     * Check if the specified arguments describe a valid range within an array.<br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr><th>Range State</th><th>Condition</th></tr>
     * <tr><td>valid</td>      <td>(arrayLength >= 0) && (offset >= 0) && (length >= 0) && (arrayLength >= offset) && (length <= arrayLength - offset)</td>
     * </tr> <tr><td>length=0</td>                                <td>(length == 0)</td>                                                              </tr>
     * <tr><td>offset=arrayLength</td>                        <td>(arrayLength > 0) && (offset == arrayLength) && (length == 0)</td>
     * </tr> <tr><td>invalid</td>                      <td>(arrayLength < 0) ||
     * (offset < 0) || (length < 0) || (arrayLength < offset) || (length > arrayLength - offset)</td> </tr>
     * </table>
     * <pre>{@code
     *
     * // Example: Using checkIsValidRange() to validate arguments prior to
     * // reading from src
     * if(null == src) {
     *     out.write(-1);
     * } else {
     *     ArrayUtil.checkIsValidRange(src.length, srcOffset, 2);
     *     out.write((src[srcOffset] & 0xFF) << 8);
     *     out.write(src[srcOffset + 1] & 0xFF);
     * }
     * }
     * </pre>
     * @param arrayLength The non-negative array length.
     * @param offset The non-negative offset into the array.
     * @param length The non-negative length of the range.
     * @exception IllegalArgumentException if (arrayLength < 0).
     * @exception IndexOutOfBoundsException If the specified arguments describe an invalid range of an array.
     */
    public static void checkIsValidRange(final int arrayLength, final int offset, final int length) {
        // A negative array length is a caller error about the array itself, so it gets
        // IllegalArgumentException. Bad offset or length values get IndexOutOfBoundsException
        // instead.
        if(arrayLength < 0) {
            throw new IllegalArgumentException("arrayLength");
        }
        // The sign checks and the offset > arrayLength check must run before
        // isOffsetPlusLengthTooLarge. That helper subtracts offset from arrayLength, and the
        // difference is only guaranteed not to overflow when 0 <= offset <= arrayLength.
        if(offset < 0) {
            throw new IndexOutOfBoundsException(String.format("offset %d < 0", offset));
        }
        if(length < 0) {
            throw new IndexOutOfBoundsException(String.format("length %d < 0", length));
        }
        // offset == arrayLength is accepted, but only an empty range fits there. For example,
        // arrayLength 4, offset 4, length 0 is valid, while length 1 fails the next check.
        if(offset > arrayLength) {
            throw new IndexOutOfBoundsException(String.format("offset %d > array.length %d", offset, arrayLength));
        }
        if(isOffsetPlusLengthTooLarge(arrayLength, offset, length)) {
            throw new IndexOutOfBoundsException(String.format("offset %d + length %d > array.length %d", offset, length, arrayLength));
        }
    }

    /**
     * Assert if the specified arguments describe a valid range within an array.<br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr><th>Range State</th><th>Condition</th></tr>
     * <tr><td>valid</td>      <td>(arrayLength >= 0) && (offset >= 0) && (length >= 0) && (arrayLength >= offset) && (length <= arrayLength - offset)</td>
     * </tr> <tr><td>length=0</td>                                <td>(length == 0)</td>                                                              </tr>
     * <tr><td>offset=arrayLength</td>                        <td>(arrayLength > 0) && (offset == arrayLength) && (length == 0)</td>
     * </tr> <tr><td>invalid</td>                      <td>(arrayLength < 0) ||
     * (offset < 0) || (length < 0) || (arrayLength < offset) || (length > arrayLength - offset)</td> </tr>
     * </table>
     * <pre>{@code
     *
     * // Example: Using assertIsValidRange() to validate arguments prior to
     * // reading from src
     * if(null == src) {
     *     out.write(-1);
     * } else {
     *     ArrayUtil.assertIsValidRange(src.length, srcOffset, 2);
     *     out.write((src[srcOffset] & 0xFF) << 8);
     *     out.write(src[srcOffset + 1] & 0xFF);
     * }
     * }
     * </pre>
     * @param arrayLength The non-negative array length.
     * @param offset The non-negative offset into the array.
     * @param length The non-negative length of the range.
     * @exception IllegalArgumentException if (arrayLength < 0).
     * @exception AssertionError If the specified arguments describe an invalid range of an array.
     */
    public static void assertIsValidRange(final int arrayLength, final int offset, final int length) {
        if(arrayLength < 0) {
            throw new IllegalArgumentException("arrayLength");
        }
        // These checks run only when assertions are enabled with -ea. When they are disabled, only
        // the arrayLength test above takes effect, and an invalid range passes silently.
        assert offset >= 0 : String.format("offset %d < 0", offset);
        assert length >= 0 : String.format("length %d < 0", length);
        assert offset <= arrayLength : String.format("offset %d > array.length %d", offset, arrayLength);
        // The same ordering rule applies here. Each earlier assertion guarantees offset lies in
        // [0, arrayLength] before the subtraction is reached, but only while assertions are
        // enabled.
        assert !isOffsetPlusLengthTooLarge(arrayLength, offset, length) : String.format("offset %d + length %d > array.length %d", offset, length,
                arrayLength);
    }

    /**
     * Test if the specified arguments describe a valid range within an array.<br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr><th>Range State</th><th>Condition</th></tr>
     * <tr><td>valid</td>      <td>(arrayLength >= 0) && (offset >= 0) && (length >= 0) && (arrayLength >= offset) && (length <= arrayLength - offset)</td>
     * </tr> <tr><td>length=0</td>                                <td>(length == 0)</td>                                                              </tr>
     * <tr><td>offset=arrayLength</td>                        <td>(arrayLength > 0) && (offset == arrayLength) && (length == 0)</td>
     * </tr> <tr><td>invalid</td>                      <td>(arrayLength < 0) ||
     * (offset < 0) || (length < 0) || (arrayLength < offset) || (length > arrayLength - offset)</td> </tr>
     * </table>
     * <pre>{@code
     *
     * // Example: Using isValidRange() to validate arguments prior to
     * // reading from src
     * if(null == src) {
     *     out.write(-1);
     * } else {
     *     if(ArrayUtil.isValidRange(src.length, srcOffset, 2)) {
     *         out.write((src[srcOffset] & 0xFF) << 8);
     *         out.write(src[srcOffset + 1] & 0xFF);
     *     }
     * }
     * }
     * </pre>
     * @param arrayLength The non-negative array length.
     * @param offset The non-negative offset into the array.
     * @param length The non-negative length of the range.
     * @return True if the specified arguments describe a valid range of an array, otherwise false.
     * @exception IllegalArgumentException if (arrayLength < 0).
     */
    public static boolean isValidRange(final int arrayLength, final int offset, final int length) {
        if(arrayLength < 0) {
            throw new IllegalArgumentException("arrayLength");
        }
        boolean result = true;
        // Short-circuit evaluation keeps the subtraction in isOffsetPlusLengthTooLarge from
        // running unless offset is already known to lie within [0, arrayLength].
        if(offset < 0 || length < 0 || offset > arrayLength || isOffsetPlusLengthTooLarge(arrayLength, offset, length)) {
            result = false;
        }
        return result;
    }

    /**
     * Compute length > (arrayLength - offset) without computing (offset + length) which can overflow: 0 <= (arrayLength) == Integer.MAX_VALUE 1 <
     * (offset) <= Integer.MAX_VALUE (length) == Integer.MAX_VALUE (offset + length) == 1
     * @param arrayLength The non-negative array length.
     * @param offset The non-negative offset into the array.
     * @param length The non-negative length of the range.
     * @return True if (arrayLength - offset) < length, false if length <= (arrayLength - offset).
     */
    private static boolean isOffsetPlusLengthTooLarge(final int arrayLength, final int offset, final int length) {
        // Callers guarantee 0 <= offset <= arrayLength, so arrayLength - offset lies in [0,
        // arrayLength] and cannot overflow. Worked example: arrayLength = Integer.MAX_VALUE,
        // offset 2, length Integer.MAX_VALUE. Here offset + length wraps to a negative number and
        // would look in range, while arrayLength - offset = MAX_VALUE - 2 < length correctly
        // reports it too large.
        return length > arrayLength - offset;
    }

    /**
     * The private constructor prevents instantiation; this class only holds static helpers.
     */
    private ArrayUtil() {
    }
}
