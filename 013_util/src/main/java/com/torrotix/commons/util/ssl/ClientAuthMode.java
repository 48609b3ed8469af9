package com.torrotix.commons.util.ssl;

import javax.net.ssl.SSLServerSocket;

/**
 * The client authentication a server socket asks of its peers.
 */
public enum ClientAuthMode {
    /** Clients are not asked for a certificate. */
    NONE(false, false),
    /** Clients are asked for a certificate, but may connect without one. */
    WANTED(false, true),
    /** Clients must present a trusted certificate. */
    REQUIRED(true, false);

    private final boolean need;
    private final boolean want;

    private ClientAuthMode(boolean need, boolean want) {
        this.need = need;
        this.want = want;
    }

    /**
     * Sets the need and want client authentication flags of the given socket for this mode.
     *
     * @param socket the server socket to configure
     */
    public void configure(SSLServerSocket socket) {
        if (need) {
            socket.setNeedClientAuth(true);
        }
        else {
            socket.setWantClientAuth(want);
        }
    }
}
