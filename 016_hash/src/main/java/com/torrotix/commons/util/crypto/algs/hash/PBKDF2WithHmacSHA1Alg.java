/*
 * Derives password hashes with PBKDF2 over HMAC-SHA1 and stores them as Base64 salt, round count
 * and Base64 key joined by '|'. encode draws a fresh random salt and uses the fixed round count.
 * validate parses salt and rounds back out of the stored string and reruns the same derivation, so
 * older hashes still check after the round constant changes. Null plain text yields null and never
 * validates.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PRF HMAC SHA1 with 1300000 rounds
 */
@BridgeMethodsAdded
public class PBKDF2WithHmacSHA1Alg
extends AbstractHashAlgorithm {

    private static final int SALT_LENGTH = SALT_128_bit;

    /**
     * Applies only to new hashes, because validate uses the count stored in each hash.
     */
    private static final int ROUNDS = 1300000;
    
    /**
     * Cannot occur in Base64 output or in a decimal number, so its first two occurrences bound the
     * salt and round fields.
     */
    private static final char SEPARATOR_CHAR = '|';

    
    public PBKDF2WithHmacSHA1Alg() {
        super();
    }
    
    
    @Override
    public String getAlgPrefix() {
        return "pbkdf2"; 
    }

    @Override
    public boolean isSupported() {
        try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    @Override
    public String encode(String plainText)
    throws GeneralSecurityException {
        return encode0(plainText);
    }

    @Override
    public boolean validate(String pt, String ct) 
    throws GeneralSecurityException {
        // For "abc|1300000|xyz", saltEnd is 3 and roundEnd is 11, giving salt "abc" and 1300000
        // rounds. Without a separator, substring throws; a non-numeric round field makes valueOf
        // throw NumberFormatException.
        int saltEnd = ct.indexOf(SEPARATOR_CHAR);
        int roundEnd = ct.indexOf(SEPARATOR_CHAR, saltEnd + 1);
        
        String salt64 = ct.substring(0, saltEnd);
        int rounds = Integer.valueOf(ct.substring(saltEnd + 1, roundEnd));
        
        byte[] salt = decodeBase64(salt64);
        String encoded = encode0(salt, rounds, pt);
        // Compares the whole recomputed string, so salt, rounds and key must all match byte for
        // byte.
        return encoded != null
                && MessageDigest.isEqual(getUtf8Bytes(ct), getUtf8Bytes(encoded));
    }

    
    protected String encode0(String plainText)
    throws GeneralSecurityException {
        String cipherText;
        
        if (plainText != null) {
            byte[] salt = randomSalt(SALT_LENGTH);
            cipherText = encode0(salt, ROUNDS, plainText);
        }
        else {
            cipherText = null;
        }
        
        return cipherText;
    }

    protected String encode0(byte[] salt, int rounds, String plainText)
    throws GeneralSecurityException {
        String cipherText;
        
        if (plainText != null) {
            final char[] data = plainText.toCharArray();
    
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // The last argument is the key length in bits, so getEncoded yields 16 bytes.
            KeySpec keySpec = new PBEKeySpec(data, salt, rounds, 128);
            SecretKey secretKey = factory.generateSecret(keySpec);
            
            byte[] hash = secretKey.getEncoded();
            cipherText = encodeBase64String(salt)
                    + SEPARATOR_CHAR + rounds
                    + SEPARATOR_CHAR + encodeBase64String(hash);
        }
        else {
            cipherText = null;
        }
        
        return cipherText;
    }
}
