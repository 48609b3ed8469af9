/*
 * Hashes passwords as one SHA-256 digest of a random salt followed by the UTF-8 plain text, stored
 * as Base64 salt, '|' and Base64 digest. encode draws a new salt on every call. validate takes the
 * salt from the stored string, recomputes with it and compares whole strings. Null plain text
 * gives null and never validates.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Salted SHA-256 password hash imp.
 */
@BridgeMethodsAdded
public class SHA256Alg
extends AbstractHashAlgorithm {

    private static final int SALT_LENGTH = SALT_256_bit;

    private static final char SALT_SEPARATOR_CHAR = '|';
    
    private static final String DIGEST_ALG = "SHA-256";
    
    
    @Override
    public String getAlgPrefix() {
        return "sha256"; 
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String encode(String plainText)
    throws GeneralSecurityException {
        return encode0(plainText);
    }

    @Override
    public boolean validate(String pt, String ct) 
    throws GeneralSecurityException {
        // Only the salt field is parsed; a string without '|' gives index -1 and substring throws.
        int saltPos = ct.indexOf(SALT_SEPARATOR_CHAR);
        String salt64 = ct.substring(0, saltPos);
        
        byte[] salt = decodeBase64(salt64);
        String encoded = encode0(salt, pt);
        // The digest half is checked through this whole-string comparison rather than decoded.
        return encoded != null
                && MessageDigest.isEqual(getUtf8Bytes(ct), getUtf8Bytes(encoded));
    }

    
    protected String encode0(String plainText)
    throws GeneralSecurityException {
        String cipherText;
        
        if (plainText != null) {
            byte[] salt = randomSalt(SALT_LENGTH);
            cipherText = encode0(salt, plainText);
        }
        else {
            cipherText = null;
        }
        
        return cipherText;
    }

    protected String encode0(byte[] salt, String plainText)
    throws GeneralSecurityException {
        String cipherText;
        
        if (plainText != null) {
            byte[] data = getUtf8Bytes(plainText);
    
            MessageDigest sha = MessageDigest.getInstance(DIGEST_ALG);
            // Salt goes in before the text, giving SHA-256(salt then text); this order must stay
            // fixed or stored hashes stop validating.
            sha.update(salt);
            sha.update(data);
            byte[] hash = sha.digest();
            cipherText = encodeBase64String(salt) + SALT_SEPARATOR_CHAR + encodeBase64String(hash);
        }
        else {
            cipherText = null;
        }
        
        return cipherText;
    }
}
