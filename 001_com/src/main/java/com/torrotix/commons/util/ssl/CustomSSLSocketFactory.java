package com.torrotix.commons.util.ssl;

import com.torrotix.commons.util.Check;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * CustomSSLSocketFactory wraps another <code>SSLSocketFactory</code> and
 * customizes the sockets it creates by setting the SSL enabled protocols.
 * <p>
 * All methods are delegated to the underlying socket factory, whose created
 * socket instances are passed to <code>SSLUtils.{@linkplain
 * SSLUtils#setEnabledProtocols(SSLSocket, java.util.List)
 * setEnabledProtocols}</code>.
 */
public class CustomSSLSocketFactory
        extends SSLSocketFactory {
    

    // Attributes +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private static final Logger log =
            Logger.getLogger(CustomSSLSocketFactory.class);
    
    
    // Attributes - Persistent ...............................................
    
    private final SSLSocketFactory delegate; 
    /**
     * May be null or empty. In that case SSLUtils.setEnabledProtocols leaves every created socket
     * with the delegate's default protocols.
     */
    private final List<String> enabledProtocols;


    // Constructors +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    
    /**
     * @param delegate the socket factory whose produced sockets to customize
     * @param enabledProtocols the list of enabled protocols to set on each
     *        created socket
     */
    public CustomSSLSocketFactory(
            final SSLSocketFactory delegate,
            final List<String> enabledProtocols) {
        // Validate and store
        this.delegate = Check.nonNull(delegate, "delegate");
        // Not null-checked, unlike delegate. A null list simply means no protocol customization.
        this.enabledProtocols = enabledProtocols;
    }

    // SSLSocketFactory Method ++++++++++++++++++++++++++++++++++++++++++++++++
    
    /** {@inheritDoc} */
    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites pass through unchanged. Only the enabled protocols are customized.
        return delegate.getDefaultCipherSuites();
    }

    /** {@inheritDoc} */
    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException {
        // The cast requires the delegate to return an SSLSocket. Any other Socket type throws
        // ClassCastException.
        final SSLSocket newSocket = (SSLSocket) delegate.createSocket(
                socket, host, port, autoClose);
        // Applied before the socket is returned, so the protocols are in place before the caller
        // can start a handshake.
        SSLUtils.setEnabledProtocols(newSocket, enabledProtocols);
        return newSocket;
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(String host, int port)
            throws IOException, UnknownHostException {
        final SSLSocket newSocket = (SSLSocket) delegate.createSocket(
                host, port);
        SSLUtils.setEnabledProtocols(newSocket, enabledProtocols);
        return newSocket;
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(String host, int port,
            InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException {
        final SSLSocket newSocket = (SSLSocket) delegate.createSocket(
                host, port, localAddress, localPort);
        SSLUtils.setEnabledProtocols(newSocket, enabledProtocols);
        return newSocket;
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(InetAddress address, int port)
            throws IOException {
        final SSLSocket newSocket = (SSLSocket) delegate.createSocket(
                address, port);
        SSLUtils.setEnabledProtocols(newSocket, enabledProtocols);
        return newSocket;
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        final SSLSocket newSocket = (SSLSocket) delegate.createSocket(
                address, port, localAddress, localPort);
        SSLUtils.setEnabledProtocols(newSocket, enabledProtocols);
        return newSocket;
    }
}
