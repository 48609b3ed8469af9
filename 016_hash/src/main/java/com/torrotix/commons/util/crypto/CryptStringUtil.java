package com.torrotix.commons.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts strings, such as passwords in settings, that were encrypted with AES in GCM mode.
 * <p>
 * An encrypted string is the Base64 form of a 12 byte IV followed by the cipher text and its
 * 128 bit tag. The AES key is the Base64 value of the system property {@value #KEY_PROPERTY}.
 */
public final class CryptStringUtil {

    /** The system property that holds the Base64 form of the AES key (16, 24 or 32 bytes). */
    public static final String KEY_PROPERTY = "com.torrotix.commons.util.crypto.key";

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private CryptStringUtil() {
    }

    /**
     * @param encrypted the Base64 form of IV, cipher text and tag
     * @return the plain text
     * @throws GeneralSecurityException if no key is set, or the value is not in that form or was
     *         not encrypted with that key
     */
    public static String decrypt(String encrypted) throws GeneralSecurityException {
        String key = System.getProperty(KEY_PROPERTY);
        if (key == null) {
            throw new GeneralSecurityException("System property " + KEY_PROPERTY + " is not set");
        }
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            if (data.length < IV_LENGTH + TAG_BITS / 8) {
                throw new GeneralSecurityException("Not an encrypted value");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
                    new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_LENGTH)));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not a Base64 value", e);
        }
    }
}
