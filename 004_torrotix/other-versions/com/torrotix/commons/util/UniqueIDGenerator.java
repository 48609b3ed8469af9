package com.torrotix.commons.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

/**
 * This class is used to generate non-cryptographically secure unique id numbers.
 */
public class UniqueIDGenerator {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    public static final int ID_LENGTH = 20;
    /**
     * 36 characters, used for the random padding in front of the counter.
     */
    private static final String PAD_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private static long nextID;
    private static Random random = new SecureRandom();
    private static Base64 encoder = new Base64();
    /**
     * Stays null if MD5 is unavailable, and getNextSecureID then throws NoSuchAlgorithmException.
     */
    private static MessageDigest messageDigest;

    static {
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException nsae) {
        }
        // The counter starts at a random value from 0 to 9999.
        nextID = (long) (random.nextFloat() * 10000);
    }

    //**********************************************************************************************
    // CLASS METHODS
    //**********************************************************************************************

    /**
     * This method returns a unique string built from an ID of ID_LENGTH character(s),
     * Base64 encoded with its = padding removed.
     *
     * @return
     *         the next unique string
     */
    public static String getNextID() {
        return getNextID(ID_LENGTH);
    }

    /**
     * This method returns a unique string built from an ID of the given length,
     * Base64 encoded with its = padding removed.
     *
     * @param length
     *        the length of the ID before encoding
     * @return
     * the next unique string
     */
    public static synchronized String getNextID(int length) {
        // For example, with counter 1234 and length 20, 16 random pad characters are placed before
        // "1234". A counter longer than length loses leading digits.
        String ID = String.valueOf(nextID);

        int numPads = length - ID.length();
        if (numPads > 0) {
            char[] pads = new char[numPads];

            for (int i = 0; i < pads.length; i++) {
                pads[i] = PAD_CHARS.charAt((int) (random.nextFloat() * PAD_CHARS.length()));
            }

            ID = new String(pads) + ID;
        } else {
            // trim the front to make it fit
            ID = ID.substring(-numPads);
        }

        // The step is 1 to 9, so consecutive calls never share a counter value.
        nextID += Math.max(1, (int) (Math.random() * (random.nextFloat() * 10)));

        String encoded = new String(encoder.encode(ID.getBytes()));
        // A 20-character ID is 20 bytes, which Base64 encodes as 28 characters ending in one '='.
        // Dropping the '=' leaves 27.
        encoded = encoded.replace("=", "");
        return encoded;
    }

    /**
     * This method returns a secure unique string derived from a unique ID of
     * ID_LENGTH character(s).
     *
     * @param key
     *        an arbitrary string mixed into the digest
     * @return
     *         the next unique secure string
     * @throws NoSuchAlgorithmException
     *             if the MD5 algorithm is not available
     */
    public static String getNextSecureID(String key) throws NoSuchAlgorithmException {
        return getNextSecureID(ID_LENGTH, key);
    }

    /**
     * This method returns a secure unique string derived from a unique ID of
     * the specified length
     *
     * @param idLength
     *        the length of the unique ID the digest is built from
     * @param key
     *        an arbitrary string mixed into the digest
     * @return
     *         the next unique secure string
     * @throws NoSuchAlgorithmException
     *             if the MD5 algorithm is not available
     */
    public static synchronized String getNextSecureID(int idLength, String key)
        throws NoSuchAlgorithmException {
        if (messageDigest == null) {
            throw new NoSuchAlgorithmException("MD5 algorithm not found");
        }

        // Get digest of non-secure ID
        byte[] digest =
            messageDigest.digest(getNextID(idLength).getBytes());

        // Get digest of concatenation of digest of non-secure ID and key
        digest = messageDigest.digest(
            (new String(digest, StandardCharsets.ISO_8859_1) + key).getBytes());

        // The 16 raw MD5 bytes are decoded as ISO-8859-1, one character per byte, so the string
        // may hold unprintable characters.
        return new String(digest, StandardCharsets.ISO_8859_1);
    }

    /**
     * This method returns a secure unique string in printable form,
     * Base64 encoded with the last two characters removed.
     *
     * @param key
     *        an arbitrary string mixed into the digest
     * @return
     *         the next unique printable secure string
     * @throws NoSuchAlgorithmException
     *             if the MD5 algorithm is not available
     */
    public static String getNextPrintableSecureID(
        String key) throws NoSuchAlgorithmException {
        String ID = getNextSecureID(key);

        // Re-encoded as ISO-8859-1, the string gives back the 16 digest bytes for Base64.
        String encoded = new String(encoder.encode(ID.getBytes(StandardCharsets.ISO_8859_1)));
        encoded = encoded.substring(0, encoded.length() - 2);
        return encoded;
    }
}
