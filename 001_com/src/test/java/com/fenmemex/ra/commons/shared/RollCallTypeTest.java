/*
 * Checks that RollCallType.fromString accepts a constant's exact name or its ordinal written as
 * digits, is case-sensitive, and gives null rather than throwing for unmatched text, for null and
 * for a negative ordinal.
 */
package com.fenmemex.ra.commons.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RollCallTypeTest {

    @Test
    public void parsesNamesAndOrdinals() {
        assertEquals(RollCallType.KEEP_ALIVE, RollCallType.fromString("KEEP_ALIVE"));
        assertEquals(RollCallType.KEEP_ALIVE, RollCallType.fromString("0"));
        assertNull(RollCallType.fromString("keep_alive"));
        assertNull(RollCallType.fromString("1"));
        assertNull(RollCallType.fromString(null));
        assertNull(RollCallType.fromOrdinal(-1));
    }
}
