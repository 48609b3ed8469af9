/*
 * Combines several trust managers so that a certificate chain is trusted as soon as one of them
 * accepts it, asking them in list order. When none accepts, the last manager's own exception is
 * thrown, or a generic one if the list is empty. getAcceptedIssuers joins the issuers of all
 * managers in the same order.
 */
package com.torrotix.commons.util.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * <code>X509TrustManager</code> that trusts a chain when any of its trust managers trusts it.
 * The accepted issuers are those of all its trust managers.
 */
public class CompositeX509TrustManager implements X509TrustManager {

    private final List<X509TrustManager> trustManagers;

    /**
     * @param trustManagers the trust managers to ask, in order
     */
    public CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
        // Copies the list so that later changes to the caller's list do not change which managers
        // are asked; the managers themselves are shared.
        this.trustManagers = new ArrayList<X509TrustManager>(trustManagers);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // This exception is thrown only for an empty list; each rejection replaces it, so with
        // managers A and B both rejecting, B's exception reaches the caller.
        CertificateException failure = new CertificateException("No trust manager trusts the client chain");
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                // The first manager that accepts ends the check; later ones are not asked.
                return;
            }
            catch (CertificateException e) {
                failure = e;
            }
        }
        throw failure;
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Same rule as for client chains: the generic exception applies only to an empty list.
        CertificateException failure = new CertificateException("No trust manager trusts the server chain");
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            }
            catch (CertificateException e) {
                failure = e;
            }
        }
        throw failure;
    }

    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<X509Certificate>();
        for (X509TrustManager trustManager : trustManagers) {
            // Issuers are not de-duplicated, so an issuer accepted by two managers appears twice.
            issuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[issuers.size()]);
    }
}
