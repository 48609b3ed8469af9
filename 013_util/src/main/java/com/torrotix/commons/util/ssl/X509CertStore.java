package com.torrotix.commons.util.ssl;

/**
 * Keeps the certificate chains of peers that a trust manager has checked.
 */
public interface X509CertStore {

    /**
     * @param cert a peer's chain
     * @param trusted whether the check trusted it
     */
    void store(StoredX509Cert cert, boolean trusted);

    StoredX509Cert[] getStoredTrustedCerts();

    StoredX509Cert[] getStoredUntrustedCerts();

    void removeUntrustedCert(StoredX509Cert cert);

    /**
     * Trusts the given chain from now on under the given alias.
     */
    void trustCert(StoredX509Cert cert, String alias) throws Exception;
}
