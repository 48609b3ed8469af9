package com.torrotix.air.vc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static utility methods.
 */
final class Util {

    /**
     * Every chunk returned by chunkInClause has exactly this many elements.
     */
    private static final int MAX_IN_CLAUSE = 50;

    /**
     * Partitions the list into chunk sized sublists.
     * The last sublist, if needed, will be padded so that all returned
     * sublists are exactly the chunk size.
     * The padding consists of adding null objects at the end of the list.
     *
     * @param list The list of objects to be partitioned into sublists.
     *
     * @return the list as a list of partitioned chunk-size sublists.
     *         An empty list if the incoming list is empty.
     */
    static <T> List<List<T>> chunkInClause(List<T> list) {
        int size = list.size();
        if (size == 0) {
            return Collections.emptyList();
        }

        // The caller's own list is returned, wrapped rather than copied.
        if (size == MAX_IN_CLAUSE) {
            return Collections.singletonList(list);
        }

        // Result lists built with singletonList cannot be modified. For example, 20 items give one
        // chunk of 20 items plus 30 nulls.
        if (size < MAX_IN_CLAUSE) {
            List<T> chunk = new ArrayList<T>(MAX_IN_CLAUSE);
            chunk.addAll(list);
            for (int i = size; i < MAX_IN_CLAUSE; ++i) {
                chunk.add(null);
            }
            return Collections.singletonList(chunk);
        }

        // For example, 120 items give chunks of 50, 50 and 20 items, with 30 nulls in the last
        // chunk.
        List<List<T>> result = new ArrayList<List<T>>();
        List<T> chunk = null;
        size = 0;
        for (T v : list) {
            if (chunk == null) {
                chunk = new ArrayList<T>(MAX_IN_CLAUSE);
            }
            chunk.add(v);
            ++size;
            if (size == MAX_IN_CLAUSE) {
                result.add(chunk);
                chunk = null;
                size = 0;
            }
        }
        if (chunk != null) {
            for (int i = size; i < MAX_IN_CLAUSE; ++i) {
                chunk.add(null);
            }
            result.add(chunk);
        }

        return result;
    }

    /**
     * Converts an int/Integer/BigInteger/whatever object to an Integer.
     *
     * @param v the incoming value.
     *
     * @return if incoming value is an Integer then just return it,
     *         else return (Integer) ((Number) v).intValue()
     */
    static Integer toInteger(Object v) {
        if (v instanceof Integer) {
            return (Integer) v;
        }
        // Any other Number is narrowed, so values outside the int range wrap. A non-Number throws
        // ClassCastException, and null throws NullPointerException.
        return ((Number) v).intValue();
    }

    static Long toLong(Object v) {
        if (v instanceof Long) {
            return (Long) v;
        }
        return ((Number) v).longValue();
    }



    private Util() {
    }

}
