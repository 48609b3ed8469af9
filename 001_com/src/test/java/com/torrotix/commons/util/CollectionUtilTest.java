/*
 * Exercises CollectionUtil's copy, immutability, filtering, search and map-rebuild helpers through
 * their observable results.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CollectionUtilTest {

    @Test
    public void copiesFiltersAndFinds() {
        Set<Integer> ordered = new LinkedHashSet<Integer>(Arrays.asList(3, 1, 2));
        // copyOrderedSet keeps the source's iteration order 3, 1, 2.
        assertEquals(Arrays.asList(3, 1, 2), new ArrayList<Integer>(CollectionUtil.copyOrderedSet(ordered)));
        // On null input copySet gives an empty set, while nullableImmutableList passes the null
        // through.
        assertTrue(CollectionUtil.copySet(null).isEmpty());
        assertNull(CollectionUtil.nullableImmutableList(null));
        List<Integer> source = new ArrayList<Integer>(Arrays.asList(1, 2));
        List<Integer> immutable = CollectionUtil.immutableList(source);
        // Adding to the source after the call leaves the result at two elements, so immutableList
        // copies rather than wraps, and the add below must throw UnsupportedOperationException.
        source.add(3);
        assertEquals(2, immutable.size());
        try {
            immutable.add(4);
            fail();
        }
        catch (UnsupportedOperationException e) {
            // expected
        }

        List<Integer> values = new ArrayList<Integer>(Arrays.asList(3, 5, 7));
        // From 3, 5, 7 the bound 5 itself is kept by retainAllGreaterOrEqual and dropped by
        // retainAllLess, leaving 5, 7 and 3.
        CollectionUtil.retainAllGreaterOrEqual(values, 5);
        assertEquals(Arrays.asList(5, 7), values);
        values = new ArrayList<Integer>(Arrays.asList(3, 5, 7));
        CollectionUtil.retainAllLess(values, 5);
        assertEquals(Arrays.asList(3), values);

        List<String> names = Arrays.asList("a", null, "bb");
        // A null target matches the null element at index 1.
        assertEquals(1, CollectionUtil.findElement(names, null));
        // With an adapter, each element's adapted value, its length, is compared with 2, so bb at
        // index 2 is found.
        assertEquals(2, CollectionUtil.findElement(names, new CollectionUtil.Adapter<Integer, String>() {
            public Integer adapt(String s) {
                return s.length();
            }
        }, 2));
        assertEquals(-1, CollectionUtil.findElement(names, "c"));
        assertEquals("bb", CollectionUtil.findByValue(Arrays.asList("a", "bb"), "bb"));
        // Index 3 is past the end of the three elements; safeGetElement gives null instead of
        // throwing.
        assertNull(CollectionUtil.safeGetElement(names, 3));
    }

    @Test
    public void reconstructsAMapAfterKeysChange() {
        // The list is the map key, so adding 2 after put changes its hashCode, and the lookup
        // below fails until reconstructMap rebuilds the map so the entry is found under its
        // changed key.
        List<Integer> key = new ArrayList<Integer>(Arrays.asList(1));
        Map<List<Integer>, String> map = new HashMap<List<Integer>, String>();
        map.put(key, "v");
        key.add(2);
        assertNull(map.get(Arrays.asList(1, 2)));
        CollectionUtil.reconstructMap(map);
        assertEquals("v", map.get(Arrays.asList(1, 2)));
    }
}
