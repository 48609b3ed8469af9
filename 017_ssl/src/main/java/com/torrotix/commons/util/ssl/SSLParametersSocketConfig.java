/*
 * Holds cipher suite and protocol lists and applies them to client and server SSL sockets. Arrays
 * are copied on the way in and out, so callers cannot change the stored values. Protocols are kept
 * twice: as given for server sockets, and filtered for client sockets. Null or empty lists leave a
 * socket's current settings untouched.
 */
package com.torrotix.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

@BridgeMethodsAdded
public class SSLParametersSocketConfig
    implements SSLSocketConfig {

    /**
     * Used by both configure methods. When null or empty, the socket's enabled suites are left as
     * they are.
     */
    private String[] cipherSuites;
    private String[] serverProtocols;
    private String[] clientProtocols;

    public SSLParametersSocketConfig(String[] cipherSuites, String[] protocols) {
        setCipherSuites(cipherSuites);
        setProtocols(protocols);
    }

    public void setCipherSuites(String[] cipherSuites) {
        this.cipherSuites = clone(cipherSuites);
    }
    
    public String[] getCipherSuites() {
        return clone(cipherSuites);
    }

    // Client sockets get the same protocols as server sockets, minus SSLv2Hello
    public void setProtocols(String[] protocols) {
        // Copying first gives serverProtocols its own array. clientProtocols may end up as that
        // same array when nothing is filtered out.
        protocols = clone(protocols);
        this.serverProtocols = protocols;
        this.clientProtocols = removeSSLv2Hello(protocols);
    }

    public String[] getProtocols() {
        return clone(serverProtocols);
    }

    private String[] clone(String[] s) {
        return s == null ? null : s.clone();
    }

    @Override
    public void configure(SSLSocket socket) {
        if (cipherSuites != null && cipherSuites.length > 0) {
            socket.setEnabledCipherSuites(cipherSuites);
        }

        if (clientProtocols != null && clientProtocols.length > 0) {
            socket.setEnabledProtocols(clientProtocols);
        }
    }

    @Override
    public void configure(SSLServerSocket socket) {
        if (cipherSuites != null && cipherSuites.length > 0) {
            socket.setEnabledCipherSuites(cipherSuites);
        }

        if (serverProtocols != null && serverProtocols.length > 0) {
            socket.setEnabledProtocols(serverProtocols);
        }
    }

    private String[] removeSSLv2Hello(String[] protos) {
        if (protos == null) {
            return protos;
        }

        List<String> list = new ArrayList<String>(protos.length);
        for (String p : protos) {
            // The match ignores case, so "sslv2hello" is dropped too, while null entries are kept.
            if (!"SSLv2Hello".equalsIgnoreCase(p)) {
                list.add(p);
            }
        }

        // For example, {"TLSv1.2","SSLv2Hello"} yields {"TLSv1.2"}, but {"TLSv1.2"} is returned as
        // the same array.
        if (protos.length == list.size()) {
            return protos;
        }

        return list.toArray(new String[0]);
    }

}
