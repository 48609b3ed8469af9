/*
 * Checks that Num's parsers trim spaces and fall back to the given default on overflow, suffixes
 * or bad text, and that safelyUnbox maps null to 0.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NumTest {

    @Test
    public void parsesLenientlyWithDefaults() {
        assertEquals(42, Num.parseInt(" 42 ", 7));
        // 2147483648 is one past Integer.MAX_VALUE, so parseInt falls back to 7 while parseLong
        // accepts it; a trailing L suffix is refused.
        assertEquals(7, Num.parseInt("2147483648", 7));
        assertEquals(2147483648L, Num.parseLong("2147483648", 7L));
        assertEquals(7L, Num.parseLong("5L", 7L));
        assertEquals(Integer.valueOf(3), Num.parseBoxedInt("3", null));
        assertNull(Num.parseBoxedInt("x", null));
        assertEquals(Long.valueOf(9), Num.parseBoxedLong(null, 9L));
        assertEquals(0L, Num.safelyUnbox(null));
        assertEquals(5L, Num.safelyUnbox(5L));
    }
}
