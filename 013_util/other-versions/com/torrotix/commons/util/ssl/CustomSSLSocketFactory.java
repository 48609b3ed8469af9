/*
 * Wraps another SSLSocketFactory so that each socket made through any of the five createSocket
 * overloads gets the configured protocol list before it is returned. Cipher suite queries go
 * straight to the delegate. Every created socket is cast to SSLSocket, so the delegate must
 * produce SSL sockets. When the list is set and non-empty, the protocols the socket then reports
 * are written to the info log.
 */
package com.torrotix.commons.util.ssl;

import com.torrotix.commons.util.Check;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

//Custom SSLSocketFactory implementation which wraps the given delegate
//Enables listed protocols and reports them to log.
public class CustomSSLSocketFactory extends SSLSocketFactory {
    private static final Logger log = Logger.getLogger(CustomSSLSocketFactory.class);

    private final SSLSocketFactory delegate;
    /**
     * May be null or empty, in which case sockets keep whatever protocols the delegate enabled;
     * the list is held by reference, so later changes to it affect sockets created afterwards.
     */
    private final List<String> enabledProtocols;

    public CustomSSLSocketFactory(SSLSocketFactory delegate, List<String> enabledProtocols) {
        this.delegate = Check.nonNull(delegate, "delegate");
        this.enabledProtocols = enabledProtocols;
    }

    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException {
        // A ClassCastException results if the delegate returns a non-SSL socket; every overload
        // follows the same create, configure, return order.
        SSLSocket newSocket = (SSLSocket)this.delegate.createSocket(socket, host,
                port, autoClose);
        setEnabledProtocols(newSocket);
        return newSocket;
    }

    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        SSLSocket newSocket = (SSLSocket)this.delegate.createSocket(host, port);
        setEnabledProtocols(newSocket);
        return newSocket;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress,
            int localPort) throws IOException, UnknownHostException {
        SSLSocket newSocket = (SSLSocket)this.delegate.createSocket(host, port,
                localAddress, localPort);
        setEnabledProtocols(newSocket);
        return newSocket;
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        SSLSocket newSocket = (SSLSocket)this.delegate.createSocket(address, port);
        setEnabledProtocols(newSocket);
        return newSocket;
    }

    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        SSLSocket newSocket = (SSLSocket)this.delegate.createSocket(address, port,
                localAddress, localPort);
        setEnabledProtocols(newSocket);
        return newSocket;
    }

    private void setEnabledProtocols(SSLSocket socket) {
        if (null != enabledProtocols && !enabledProtocols.isEmpty()) {
            // SSLSocket.setEnabledProtocols throws IllegalArgumentException for an unsupported
            // name, so a bad list makes socket creation fail after the delegate has already built
            // the socket.
            socket.setEnabledProtocols(enabledProtocols.toArray(new String[enabledProtocols.size()]));
            log.info("SSL Enabled Protocols: " + Arrays.asList(socket.getEnabledProtocols()));
        }
    }
}
