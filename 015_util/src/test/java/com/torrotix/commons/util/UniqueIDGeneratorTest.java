/*
 * Checks that consecutive IDs differ, including a hundred in a row from getNextID(1). It also
 * checks their shapes: 27 Base64 characters for plain IDs, 16 raw characters for secure IDs, and
 * 22 Base64 characters for printable ones.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UniqueIDGeneratorTest {

    @Test
    public void generatesDistinctIds() throws Exception {
        assertNotEquals(UniqueIDGenerator.getNextID(), UniqueIDGenerator.getNextID());
        assertTrue(UniqueIDGenerator.getNextID().matches("[A-Za-z0-9+/]{27}"));
        // Each ID is compared with the one just before it, so any repeat between back-to-back
        // calls fails the test.
        String last = UniqueIDGenerator.getNextID(1);
        for (int i = 0; i < 100; i++) {
            String next = UniqueIDGenerator.getNextID(1);
            assertNotEquals(last, next);
            last = next;
        }
        assertNotEquals(UniqueIDGenerator.getNextSecureID("k"), UniqueIDGenerator.getNextSecureID("k"));
        // one character per digest byte, and 22 Base64 characters for the 16 bytes
        assertTrue(UniqueIDGenerator.getNextSecureID("k").matches("[\\x00-\\xff]{16}"));
        String printable = UniqueIDGenerator.getNextPrintableSecureID("k");
        // 16 bytes are 128 bits, and 128 / 6 rounds up to 22 characters; the pattern allows no '='
        // padding.
        assertTrue(printable, printable.matches("[A-Za-z0-9+/]{22}"));
    }
}
