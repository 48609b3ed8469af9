package com.torrotix.commons.util.ssl;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * A peer's certificate chain, as kept by an {@link X509CertStore}. Two are equal when their chains are.
 */
public class StoredX509Cert {

    private final X509Certificate[] chain;

    /**
     * @param chain the peer's chain, its own certificate first
     */
    public StoredX509Cert(X509Certificate[] chain) {
        this.chain = chain.clone();
    }

    public X509Certificate[] getChain() {
        return chain.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StoredX509Cert && Arrays.equals(chain, ((StoredX509Cert) o).chain);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(chain);
    }

    @Override
    public String toString() {
        X509Certificate cert = chain[0];
        return "[subject=" + cert.getSubjectX500Principal().getName()
                + ", issuer=" + cert.getIssuerX500Principal().getName()
                + ", serial=" + cert.getSerialNumber().toString(16) + "]";
    }
}
