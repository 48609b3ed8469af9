/*
 * Checks UUIDUtil's 16-byte conversion in both directions, its null substitute and its refusal of
 * arrays of the wrong length.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.UUID;

import org.junit.Test;

public class UUIDUtilTest {

    @Test
    public void convertsUuidsToBytesAndBack() {
        UUIDUtil util = new UUIDUtil();
        UUID uuid = UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10");
        byte[] bytes = util.toByteArray(uuid);
        assertEquals(16, bytes.length);
        // The hex digits run 01 to 10 in order, so bytes[0] == 1 and bytes[15] == 16 show the most
        // significant byte comes first.
        assertEquals(1, bytes[0]);
        assertEquals(16, bytes[15]);
        assertEquals(uuid, util.fromByteArray(bytes));
        // notNull hands back the shared NullUUID instance for null and the very same instance
        // otherwise.
        assertSame(UUIDUtil.NullUUID, UUIDUtil.notNull(null));
        assertSame(uuid, UUIDUtil.notNull(uuid));
        try {
            util.fromByteArray(new byte[8]);
            fail();
        }
        catch (IllegalArgumentException e) {
            // expected
        }
    }
}
