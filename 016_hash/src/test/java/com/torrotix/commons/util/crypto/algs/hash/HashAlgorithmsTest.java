/*
 * Checks three salted hash algorithms against one contract. The stored form splits on '|', with
 * the Base64 salt first and the hash last. The right password validates and a near miss does not,
 * two encodings of the same password differ, and null encodes to null. NeverHash encodes to an
 * empty string that validates nothing.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

public class HashAlgorithmsTest {

    @Test
    public void encodesSaltedHashesAndValidatesThem() throws Exception {
        AbstractHashAlgorithm[] algs = {new PBKDF2WithHmacSHA1Alg(), new SHA256Alg(), new SHA512Alg()};
        // salt and hash lengths in bytes of each stored form
        int[][] lengths = {{16, 16}, {32, 32}, {32, 64}};
        for (int i = 0; i < algs.length; i++) {
            AbstractHashAlgorithm alg = algs[i];
            assertTrue(alg.isSupported());
            String stored = alg.encode("pässword");
            String[] fields = stored.split("\\|");
            assertEquals(stored, lengths[i][0], Base64.getDecoder().decode(fields[0]).length);
            // The hash is read from the last field, so stored forms with extra fields between salt
            // and hash, as PBKDF2's, still fit this check.
            assertEquals(stored, lengths[i][1], Base64.getDecoder().decode(fields[fields.length - 1]).length);
            assertTrue(alg.getAlgPrefix(), alg.validate("pässword", stored));
            assertFalse(alg.getAlgPrefix(), alg.validate("password", stored));
            // A second encoding of the same text is expected to differ, because each call draws a
            // new random salt.
            assertNotEquals(stored, alg.encode("pässword"));
            assertNull(alg.encode(null));
        }
        // For PBKDF2, the field between salt and hash is expected to hold 1300000.
        assertEquals("1300000", new PBKDF2WithHmacSHA1Alg().encode("x").split("\\|")[1]);
    }

    @Test
    public void neverHashMatchesNothing() throws Exception {
        NeverHash never = new NeverHash();
        assertEquals("", never.encode("secret"));
        assertFalse(never.validate("secret", never.encode("secret")));
    }
}
