package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

/**
 * Generates a unique identifier ID string.  Neither this nor the secure
 * version are cryptographically secure so should not be used for any part of
 * security related operations.
 */
@BridgeMethodsAdded
public class UniqueIDGenerator {

    /**
     * Default identifier length.
     */
    public static final int ID_LENGTH = 20;

    /**
     * Random pad characters are drawn from these 36 lowercase alphanumerics.
     */
    private static final String PAD_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    /**
     * The counter is shared by all callers and read and advanced only inside the synchronized
     * getNextID(int).
     */
    private static long nextID;

    private static Random random = new Random(System.currentTimeMillis());
    private static Base64 encoder = new Base64();
    private static MessageDigest messageDigest;


    static {
        try {
            // When MD5 is unavailable, messageDigest stays null and only the secure ID methods
            // fail.
            messageDigest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException nsae) {
            // ignore
        }

        // The counter starts somewhere in 0 to 9999, so ID sequences differ between runs.
        nextID = (long) (random.nextFloat() * 10000.0);
    }


    /**
     * Gets the next identifier with the default length.
     */
    public static String getNextID() {
        return getNextID(ID_LENGTH);
    }

    /**
     * Gets the next identifier.
     */
    public synchronized static String getNextID(int length) {
        String ID = String.valueOf(nextID);
        // The counter's digits are fitted to length. Shorter values get random pad characters in
        // front; longer ones keep only their last length digits.
        int numPads = length - ID.length();

        if (numPads > 0) {
            char[] pads = new char[numPads];

            for (int i = 0; i < pads.length; i++) {
                pads[i] = PAD_CHARS.charAt((int) (random.nextFloat() * PAD_CHARS.length()));
            }

            ID = new String(pads) + ID;
        }
        else {
            // -numPads is the excess. With length 3 and ID "12345", numPads is -2 and "345"
            // remains.
            ID = ID.substring(-numPads);
        }

        // The step is an int from 1 to 9, so consecutive calls never build on the same counter
        // value.
        nextID += Math.max(1, (int) (Math.random() * (random.nextFloat() * 10)));

        // The returned string is Base64 of the padded ID, so its length differs from the length
        // argument.
        String encoded = new String(encoder.encode(ID.getBytes()));

        // fold out the char pad for Base64
        encoded = encoded.replace("=", "");

        return encoded;
    }

    /**
     * Gets the next secure identifier.  Secure being unguessable using the key;
     * it is not guaranteed random or unpredictable if the key is known.
     *
     * @param   key The security key to mix in.  Two secure identifiers given
     * different security keys should not have a discernible relationship with
     * one another.
     */
    public static String getNextSecureID(String key)
            throws NoSuchAlgorithmException {

        return getNextSecureID(ID_LENGTH, key);

    }

    /**
     * Gets the next secure identifier.  Secure being unguessable using the key;
     * it is not guaranteed random or unpredictable if the key is known.
     *
     * @param   idLength The suggested identifier length.  Actual length
     * determined at runtime.
     *
     * @param   key The security key to mix in.  Two secure identifiers given
     * different security keys should not have a discernible relationship with
     * one another.
     */
    public synchronized static String getNextSecureID(int idLength, String key)
            throws NoSuchAlgorithmException {

        // This needs the digest from the static initializer and fails here rather than at class
        // load.
        if (messageDigest == null) {
            throw new NoSuchAlgorithmException("MD5 algorithm not found");
        }

        // Hashes a fresh plain ID, then hashes that digest again with the key appended.
        byte[] secureBytes = messageDigest.digest(getNextID(idLength).getBytes());
        secureBytes = messageDigest.digest(
                (new String(secureBytes, StandardCharsets.ISO_8859_1) + key).getBytes());

        return new String(secureBytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Gets the next printable (US-ASCII) secure identifier.
     *
     * @param   key The security key to mix in.  Two secure identifiers given
     * different security keys should not have a discernible relationship with
     * one another.
     *
     * @see #getNextSecureID(String)
     */
    public static String getNextPrintableSecureID(String key)
            throws NoSuchAlgorithmException {

        // getNextSecureID returns raw digest bytes as a String; they are Base64 encoded here to
        // make them printable.
        String ID = getNextSecureID(key);
        String encoded = new String(encoder.encode(ID.getBytes(StandardCharsets.ISO_8859_1)));

        // fold out the char pad for Base64
        encoded = encoded.substring(0, encoded.length() - 2);

        return encoded;
    }

}
