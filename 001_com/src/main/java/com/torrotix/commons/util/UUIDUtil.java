package com.torrotix.commons.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Provides standardized utility methods and constants around UUID.
 * <br><br>
 * Having the NullUUID constant allows us to more easily refactor changes to UUID
 * and to have a null object to deal with when storing data.  For instance, the means
 * of representing the null or things like the actual null uuid can be changed and all
 * code in all classes can refactor to the new and changed.  Also, because we can use 
 * the uuid in a primary or unique key, this allows us to standardize by having all 
 * null uuids in the same form. 
 */
public class UUIDUtil {
    /**
     * Static null object that refers to the UUID that
     * represents nothing (i.e., the UUID with all zero
     * digits).
     */
    public static UUID NullUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
    
    /**
     * Provide null object of UUID if uuid is null.
     */
    public static UUID notNull(UUID uuid) {
        return (uuid == null) ? NullUUID : uuid;
    }
    
    public byte[] toByteArray(UUID uuid) {
        // 16 bytes, most significant half first and big-endian, as DataOutputStream writes longs.
        return longToByteArray(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }
    
    public UUID fromByteArray(byte[] uuidBytes) {
        // byteArrayToLongArray alone would accept any multiple of 8, such as 8 or 24 bytes; a UUID
        // needs exactly two longs.
        if (uuidBytes.length != 16) {
            throw new IllegalArgumentException("UUID Bytes must be exactly 16 bytes long, it was " + uuidBytes.length);
        }
        
        long[] halves = byteArrayToLongArray(uuidBytes);
        // The high half comes first, matching toByteArray, so a round trip yields an equal UUID.
        return new UUID(halves[0], halves[1]);
    }
    
    private byte[] longToByteArray(long... values) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                DataOutputStream dos = new DataOutputStream(baos);
                for (long value : values) {
                    dos.writeLong(value);
                }
                dos.flush();
            }
            finally {
                // Closing a ByteArrayOutputStream has no effect; toByteArray still works
                // afterwards.
                baos.close();
            }
            
            return baos.toByteArray();
        }
        catch (IOException e) {
            // IOException is a checked exception on the stream methods, so it is wrapped as
            // unchecked here.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * convert a byte[] into a long[], using DataIO streams.
     * 
     * @param values byte[] to convert.
     * 
     * @return A long[] version of the provided byte[].
     */
    private long[] byteArrayToLongArray(byte[] values) {
        // Each long takes 8 bytes: 16 bytes give 2 longs.
        if (values.length % 8 != 0) {
            throw new IllegalArgumentException("byte[] is not a multiple of 8 bytes");
        }
        
        long [] result = new long[values.length / 8];
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(values);
            try {
                DataInputStream dis = new DataInputStream(bais);
                
                for (int i = 0; i < result.length; ++i) {
                    result[i] = dis.readLong();
                }
            }
            finally {
                bais.close();
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    
        return result;
    }
}
