/*
 * Hash algorithm under the prefix "never" that always reports itself supported, encodes any input
 * to an empty string and rejects every validation, so no password can ever match.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.security.GeneralSecurityException;

@BridgeMethodsAdded
public class NeverHash
extends AbstractHashAlgorithm {

    @Override
    public String getAlgPrefix() {
        return "never";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String encode(String plainText) throws GeneralSecurityException {
        return ""; 
    }
    
    @Override
    public boolean validate(String pt,  String ct) 
    throws GeneralSecurityException {
        return false;
    }
}
