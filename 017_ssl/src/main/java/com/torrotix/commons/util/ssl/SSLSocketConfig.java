package com.torrotix.commons.util.ssl;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Settings to apply to SSL sockets before they are used.
 */
public interface SSLSocketConfig {

    void configure(SSLSocket socket);

    void configure(SSLServerSocket socket);
}
