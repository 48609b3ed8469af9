/*
 * Checks ArrayUtil's copies of null and non-null arrays, its range checks, and how
 * MapEntryComparator orders entries by key.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ArraysAndMapEntriesTest {

    @Test
    public void copiesArraysAndChecksRanges() {
        String[] names = {"a"};
        assertNotSame(names, ArrayUtil.copy(names));
        // A null array copies to null, while copyNonNull turns null into an empty array.
        assertNull(ArrayUtil.copy((int[]) null));
        assertEquals(0, ArrayUtil.copyNonNull(null, String.class).length);
        assertArrayEquals(new byte[0], ArrayUtil.copyNonNull((byte[]) null));
        // The arguments read as (length, offset, count): offset 4 with count 0 fits a length-4
        // array, but count 1 does not.
        assertTrue(ArrayUtil.isValidRange(4, 4, 0));
        assertFalse(ArrayUtil.isValidRange(4, 4, 1));
        // Offset 2 plus count Integer.MAX_VALUE overflows int, and the range is still rejected.
        assertFalse(ArrayUtil.isValidRange(Integer.MAX_VALUE, 2, Integer.MAX_VALUE));
        ArrayUtil.checkIsValidRange(4, 1, 3);
        try {
            // Offset 2 plus count 3 gives 5, which passes length 4, so the check throws.
            ArrayUtil.checkIsValidRange(4, 2, 3);
            fail();
        }
        catch (IndexOutOfBoundsException e) {
            // expected
        }
        try {
            ArrayUtil.isValidRange(-1, 0, 0);
            fail();
        }
        catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void sortsEntriesByKeyNullFirst() {
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>();
        entries.add(new SimpleEntry<String, Integer>("b", 1));
        entries.add(new SimpleEntry<String, Integer>(null, 2));
        entries.add(new SimpleEntry<String, Integer>("a", 3));
        // The null key sorts before "a" and "b".
        Collections.sort(entries, new MapEntryComparator<String>());
        assertEquals(Arrays.asList(null, "a", "b"),
            Arrays.asList(entries.get(0).getKey(), entries.get(1).getKey(), entries.get(2).getKey()));
    }
}
