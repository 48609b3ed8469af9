package com.torrotix.commons.util.crypto.algs.hash;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Base of the salted password hash algorithms: an algorithm encodes a plain text into a stored
 * form and validates a plain text against a stored form.
 */
public abstract class AbstractHashAlgorithm {

    /** A salt of 128 bits, in bytes. */
    protected static final int SALT_128_bit = 16;

    /** A salt of 256 bits, in bytes. */
    protected static final int SALT_256_bit = 32;

    private static final SecureRandom random = new SecureRandom();

    /**
     * @return the name that marks this algorithm's stored forms
     */
    public abstract String getAlgPrefix();

    /**
     * @return true if this platform provides the algorithm
     */
    public abstract boolean isSupported();

    /**
     * @param plainText the text to hash
     * @return the stored form of the text
     */
    public abstract String encode(String plainText) throws GeneralSecurityException;

    /**
     * @param plainText the text to check
     * @param cipherText a stored form made by {@link #encode(String)}
     * @return true if the plain text is the one that was encoded
     */
    public abstract boolean validate(String plainText, String cipherText) throws GeneralSecurityException;

    protected byte[] randomSalt(int length) {
        byte[] salt = new byte[length];
        random.nextBytes(salt);
        return salt;
    }

    protected String encodeBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    protected byte[] decodeBase64(String data) {
        return Base64.getDecoder().decode(data);
    }

    protected byte[] getUtf8Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
