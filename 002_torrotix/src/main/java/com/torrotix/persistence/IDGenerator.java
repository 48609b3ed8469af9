package com.torrotix.persistence;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Holds a process-wide generator. createID installs an IDGeneratorSimpleRandom the first time it
 * runs with none set.
 */
public abstract class IDGenerator {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static IDGenerator instance;
    
    /**
     *  Accessor for the singleton instance
     *  @return IDGenerator
     */
    public static synchronized IDGenerator getInstance() {
        return instance;
    }

    /**
     * Setter for the singleton instance
     * @param generator IDGenerator
     */
    public static synchronized void setInstance(IDGenerator generator) {
        instance = generator;
    }
    
    /**
     *  Create a new ID
     */
    public static UUID createID() {
        IDGenerator g;
        
        // Holds the class monitor, the same lock the static synchronized accessors use, so the
        // null check and the install are atomic. newID runs after the lock is released.
        synchronized (IDGenerator.class) {
            g = getInstance();
            if (g == null) {
                g = new IDGeneratorSimpleRandom();
                setInstance(g);
            }
        }
        
        return g.newID();
    }
    
    /**
     * Packs hi and then lo big-endian into 16 bytes. For example, hi = 1 and lo = 2 give byte 7 =
     * 1 and byte 15 = 2, with every other byte zero.
     */
    static byte[] toBytes(long hi, long lo) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(hi);
        buffer.putLong(lo);
        buffer.flip();
        
        byte[] bytes = new byte[16];
        buffer.get(bytes);
        
        return bytes;
    }

    /**
     *  Build a version 4 UUID from the given data
     */
    static UUID randomUUID(byte[] data) {
        /// Clear version
        data[6] &= 0x0f;  
        /// Set to version 4
        data[6] |= 0x40;
        /// Clear variant
        data[8] &= 0x3f;
        /// Set to IETF variant
        data[8] |= 0x80;

        // Changes data in place. Only the first 16 bytes are used. With fewer than 16, getLong
        // throws BufferUnderflowException; with fewer than 9, the bit edits above already fail on
        // the index.
        ByteBuffer buffer = ByteBuffer.allocate(data.length);
        buffer.put(data);
        buffer.flip();
        
        long mostSigBits = buffer.getLong();
        long leastSigBits = buffer.getLong();
        
        return new UUID(mostSigBits, leastSigBits);
    }
    
    //**********************************************************************************************
    // METHOD
    //**********************************************************************************************

    /**
     *  @return a new UUID
     */
    public abstract UUID newID();
}
