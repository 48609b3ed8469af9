/*
 * Pins down the behaviour of ObjectUtil: null-tolerant equality and ordering, cloning of objects
 * and arrays, array copies that change length and element type, locating a class's file, and
 * finding an element by id in a list.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenmemex.ra.subsys.IdentifiableObject;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class ObjectUtilTest {

    /**
     * Builds an element whose id is fixed at creation, so lookups can be tested without a real
     * domain class.
     */
    private static IdentifiableObject<Integer> item(final int id) {
        return new IdentifiableObject<Integer>() {
            public Integer getId() {
                return id;
            }
        };
    }

    @Test
    public void comparesCopiesAndFinds() {
        assertTrue(ObjectUtil.isEqual(null, null));
        assertFalse(ObjectUtil.isEqual("a", null));
        assertTrue(ObjectUtil.isEqualForNullable("a", "a"));
        assertFalse(ObjectUtil.isEqualForNullable(null, "a"));
        // Null is expected to sort before any value, giving exactly -1, and any value after null,
        // giving exactly 1.
        assertEquals(-1, ObjectUtil.compare(null, "a"));
        assertEquals(1, ObjectUtil.compare("b", null));
        assertTrue(ObjectUtil.compare("a", "b") < 0);

        Date date = new Date(5);
        assertEquals(date, ObjectUtil.clone(date));
        // The clone must be equal to the date but a distinct object.
        assertNotSame(date, ObjectUtil.clone(date));
        assertNull(ObjectUtil.clone((Date) null));
        assertArrayEquals(new String[] {"x"}, ObjectUtil.clone(new String[] {"x"}));

        // Copying 2 elements into length 3 pads the new slot with null and changes the array type
        // to Object[].
        Object[] wider = ObjectUtil.copyOf(new String[] {"a", "b"}, 3, Object[].class);
        assertArrayEquals(new Object[] {"a", "b", null}, wider);
        // The location is expected to end with the class's own file name.
        assertTrue(ObjectUtil.findLoadedClass(ObjectUtil.class).endsWith("ObjectUtil.class"));

        IdentifiableObject<Integer> two = item(2);
        // The exact element is returned, not a copy; with no id matching 3, the result is null.
        assertSame(two, ObjectUtil.findObjectById(Arrays.asList(item(1), two), 2));
        assertNull(ObjectUtil.findObjectById(Arrays.asList(item(1)), 3));
    }
}
