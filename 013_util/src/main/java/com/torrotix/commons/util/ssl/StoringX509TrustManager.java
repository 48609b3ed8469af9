package com.torrotix.commons.util.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * <code>X509TrustManager</code> that stores each chain its delegate checks in an {@link X509CertStore},
 * as trusted or untrusted, and then passes on the delegate's result.
 */
public class StoringX509TrustManager implements X509TrustManager {

    private final X509TrustManager delegate;
    private final X509CertStore store;

    public StoringX509TrustManager(X509TrustManager delegate, X509CertStore store) {
        this.delegate = delegate;
        this.store = store;
    }

    /**
     * Wraps each <code>X509TrustManager</code> of the given array; other trust managers are kept as they are.
     *
     * @param trustManagers the trust managers to wrap
     * @param store the store for the checked chains
     * @return the wrapped trust managers
     */
    public static TrustManager[] wrap(TrustManager[] trustManagers, X509CertStore store) {
        TrustManager[] result = new TrustManager[trustManagers.length];
        for (int i = 0; i < trustManagers.length; i++) {
            result[i] = trustManagers[i] instanceof X509TrustManager
                    ? new StoringX509TrustManager((X509TrustManager) trustManagers[i], store)
                    : trustManagers[i];
        }
        return result;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            delegate.checkClientTrusted(chain, authType);
        }
        catch (CertificateException e) {
            store.store(new StoredX509Cert(chain), false);
            throw e;
        }
        store.store(new StoredX509Cert(chain), true);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            delegate.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e) {
            store.store(new StoredX509Cert(chain), false);
            throw e;
        }
        store.store(new StoredX509Cert(chain), true);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
