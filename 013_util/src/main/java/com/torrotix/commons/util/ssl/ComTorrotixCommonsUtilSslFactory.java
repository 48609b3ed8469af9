/*
 * Deprecated factory whose instance methods build an OpenX509TrustManager or a
 * ClientAuthSSLServerSocketFactory with a null protocol list, leaving protocols as the delegate
 * sets them.
 */
package com.torrotix.commons.util.ssl;

import javax.net.ssl.SSLServerSocketFactory;

@Deprecated
public class ComTorrotixCommonsUtilSslFactory {
    public OpenX509TrustManager newOpenX509TrustManager() {
        return new OpenX509TrustManager();
    }
    
    public ClientAuthSSLServerSocketFactory newClientAuthSSLServerSocketFactory(
            SSLServerSocketFactory delegate, ClientAuthMode mode) {
        return new ClientAuthSSLServerSocketFactory(delegate, mode, null);
    }
}
