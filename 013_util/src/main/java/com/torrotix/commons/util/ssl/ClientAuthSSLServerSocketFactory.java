package com.torrotix.commons.util.ssl;

import com.torrotix.commons.util.Check;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Logger;

/**
 * <code>ServerSocketFactory</code> which delegates to a <em>real</em><code>ServerSocketFactory</code>
 * to communicate with the real context, but configures the resulting <code>ServerSocket</code> instances
 * to make them operate in a Client Authentication mode which is configurable independent of how the
 * real <code>ServerSocketFactory</code> might be configured.
 */
public class ClientAuthSSLServerSocketFactory extends SSLServerSocketFactory {
	private static final Logger log = Logger.getLogger(ClientAuthSSLServerSocketFactory.class);
	
	private final SSLServerSocketFactory delegate;
	private final ClientAuthMode authenticationMode;
	private final List<String> enabledProtocols;

    public ClientAuthSSLServerSocketFactory(SSLServerSocketFactory delegate) {
        this(delegate, ClientAuthMode.REQUIRED, null);
    }
	
    /**
     * @param delegate the server socket factory to delegate to
     * @param authenticationMode the client authentication mode to operate the
     * resulting sockets under
     * @param enabledProtocols the protocols that should be enabled
     */
	public ClientAuthSSLServerSocketFactory(
			SSLServerSocketFactory delegate,
			ClientAuthMode authenticationMode, 
			List<String> enabledProtocols) {
        this.delegate = Check.nonNull(delegate, "delegate");
        this.authenticationMode = Check.nonNull(authenticationMode, "authenticationMode");
        this.enabledProtocols = enabledProtocols;
    }
	
	public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }
	
    public SSLServerSocket createServerSocket(int port) throws IOException {
    	SSLServerSocket socket = (SSLServerSocket)this.delegate.createServerSocket(port);
        authenticationMode.configure(socket);
        setEnabledProtocols(socket);
        return socket;
    }

    public SSLServerSocket createServerSocket(int port, int backlog) throws IOException {
    	SSLServerSocket socket = (SSLServerSocket)this.delegate.createServerSocket(port, backlog);
        authenticationMode.configure(socket);
        setEnabledProtocols(socket);
        return socket;
    }

    public SSLServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
    	SSLServerSocket socket = (SSLServerSocket)this.delegate.createServerSocket(port,
                backlog, ifAddress);
        authenticationMode.configure(socket);
        setEnabledProtocols(socket);
        return socket;
    }
    
    private void setEnabledProtocols(SSLServerSocket socket) {
    	if (null != enabledProtocols && !enabledProtocols.isEmpty()) {
            socket.setEnabledProtocols(enabledProtocols.toArray(new String[enabledProtocols.size()]));
            log.info("ServerSocketFactory: SSL Enabled Protocols: " + Arrays.asList(socket.getEnabledProtocols()));
    	}
    }
}
