/*
 * Feeds bytes to a CksumDigest through the MessageDigest API and reads the eight-byte digest back
 * as a number.
 */
package com.torrotix.commons.util.digest;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

/** Expected values are those of the POSIX cksum command. */
public class CksumDigestTest {

    private static long cksum(MessageDigest digest) {
        // Signum 1 reads the eight bytes as an unsigned value, so a digest whose top bit is set
        // does not come out negative.
        return new BigInteger(1, digest.digest()).longValue();
    }

    @Test
    public void digestIsTheCksumOfTheInput() {
        MessageDigest digest = new CksumDigest();
        digest.update("123456789".getBytes(StandardCharsets.US_ASCII));
        assertEquals(930766865L, cksum(digest));
    }

    /** The length is folded in byte by byte; digest() starts over. */
    @Test
    public void lengthIsFoldedInAndDigestResets() {
        MessageDigest digest = new CksumDigest();
        // 4294967295 is 2^32 − 1: with no data the length is 0, so no length byte is folded in,
        // and the complement of a zero CRC sets all 32 bits.
        assertEquals(4294967295L, cksum(digest));
        digest.update(new byte[1000]);
        digest.update((byte)'!');
        // reset drops the 1000 zero bytes and the '!', so the count starts again from nothing.
        digest.reset();
        for (int i = 0; i < 1000; i++) {
            digest.update((byte)0);
        }
        // Length 1000 is 0x3E8, which is folded in as 0xE8 and then 0x03.
        assertEquals(2610763910L, cksum(digest));
        // digest() also starts over, so a second call gives the empty-input value again.
        assertEquals(4294967295L, cksum(digest));
    }
}
