/*
 * Generates identifiers by filling 16 bytes from a SecureRandom and handing them to IDGenerator's
 * randomUUID.
 */
package com.torrotix.persistence;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * The default IDGenerator: random version 4 UUIDs.
 */
public class IDGeneratorSimpleRandom extends IDGenerator {
    /**
     * One SecureRandom per generator, reused for every call.
     */
    private final SecureRandom random = new SecureRandom();

    @Override
    public UUID newID() {
        byte[] data = new byte[16];
        random.nextBytes(data);
        return randomUUID(data);
    }
}
