/*
 * Checks that the config sets the given cipher suites and protocols on client and server sockets,
 * and drops SSLv2Hello for client sockets only. It also checks that the config isn't affected when
 * the caller later changes the protocol array, and that a null suite array with an empty protocol
 * array leaves a socket's settings as they were.
 */
package com.torrotix.commons.util.ssl;

import static org.junit.Assert.assertArrayEquals;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class SSLParametersSocketConfigTest {

    @Test
    public void configuresClientWithoutSSLv2HelloAndServerWithAll() throws Exception {
        String suite = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256";
        String[] protocols = {"SSLv2Hello", "TLSv1.2"};
        SSLParametersSocketConfig config = new SSLParametersSocketConfig(new String[] {suite}, protocols);
        // Changing the caller's array after construction must not reach the sockets, as the
        // TLSv1.2 checks below show.
        protocols[1] = "TLSv1.3";
        SSLContext context = SSLContext.getDefault();

        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        config.configure(socket);
        assertArrayEquals(new String[] {suite}, socket.getEnabledCipherSuites());
        // The client socket gets TLSv1.2 alone, without SSLv2Hello.
        assertArrayEquals(new String[] {"TLSv1.2"}, socket.getEnabledProtocols());
        socket.close();

        SSLServerSocket serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
        config.configure(serverSocket);
        assertArrayEquals(new String[] {suite}, serverSocket.getEnabledCipherSuites());
        assertArrayEquals(new String[] {"SSLv2Hello", "TLSv1.2"}, serverSocket.getEnabledProtocols());

        // Records the protocols set just above, to show that the next config changes nothing.
        String[] defaults = serverSocket.getEnabledProtocols();
        new SSLParametersSocketConfig(null, new String[0]).configure(serverSocket);
        assertArrayEquals(defaults, serverSocket.getEnabledProtocols());
        // The suite from the first config stays, so a null suite array leaves suites untouched.
        assertArrayEquals(new String[] {suite}, serverSocket.getEnabledCipherSuites());
        serverSocket.close();
    }
}
