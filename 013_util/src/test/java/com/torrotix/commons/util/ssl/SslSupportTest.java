/*
 * Tests SslSupport over real TLS sockets on the loopback address. Each support gets a fresh key
 * store in a temporary folder, and handshake runs the server side on a second thread while the
 * client connects. The tests cover storing a rejected client's certificate and trusting it,
 * reloading a key store file that changes on disk, and rejecting initialization without settings
 * or setters used after initialization.
 */
package com.torrotix.commons.util.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SslSupportTest {
    /**
     * TemporaryFolder gives each test a new directory for its key store files and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The name serves both as the key store file name and as the alias of the key it holds; every
     * support is limited to TLSv1.2.
     */
    private SslSupport support(String name, boolean checkCertificates, ClientAuthMode mode) throws Exception {
        SslSupport support = new SslSupport();
        support.setKeyStoreFile(TestTls.keyStore(new File(tmp.getRoot(), name + ".jks"), name));
        support.setKeyStorePassword(TestTls.STORE_PASSWORD);
        support.setKeyPassword(TestTls.KEY_PASSWORD);
        support.setClientAuthMode(mode);
        if (!checkCertificates) {
            support.setCheckCertificates(false); // peers are checked by default
        }
        // Keeping untrusted peer certificates lets the test fetch the chain of a rejected client
        // and trust it afterwards.
        support.setStoreUntrustedCertificates(true);
        support.setEnabledProtocols(Arrays.asList("TLSv1.2"));
        return support;
    }

    /** Connects a client socket of one support to a server socket of the other; true if the server accepts. */
    private static boolean handshake(SslSupport server, SslSupport client) throws Exception {
        // Port 0 picks any free port, and a backlog of 1 is enough for the single client of each
        // handshake.
        final SSLServerSocket serverSocket = (SSLServerSocket) server.getSSLServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        assertTrue(serverSocket.getNeedClientAuth());
        assertArrayEquals(new String[] {"TLSv1.2"}, serverSocket.getEnabledProtocols());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Accept and the server handshake run on their own thread because each side of a
            // handshake blocks until the other answers; on one thread the test would deadlock.
            Future<Boolean> accepted = executor.submit(new Callable<Boolean>() {
                public Boolean call() throws IOException {
                    SSLSocket socket = (SSLSocket) serverSocket.accept();
                    try {
                        socket.startHandshake();
                        return true;
                    }
                    catch (IOException e) {
                        return false;
                    }
                    finally {
                        socket.close();
                    }
                }
            });
            SSLSocket socket = (SSLSocket) client.getSSLSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
            assertArrayEquals(new String[] {"TLSv1.2"}, socket.getEnabledProtocols());
            try {
                // The client's handshake may fail when the server rejects it; the result comes
                // only from the server side.
                socket.startHandshake();
            }
            catch (IOException e) {
                // the server refused the client
            }
            finally {
                socket.close();
            }
            // The 10-second bound turns a hung handshake into a TimeoutException instead of a
            // hanging test.
            return accepted.get(10, TimeUnit.SECONDS);
        }
        finally {
            // Interrupting the accept thread and closing the server socket free the thread and the
            // port even when an assertion fails.
            executor.shutdownNow();
            serverSocket.close();
        }
    }

    @Test
    public void storesUntrustedClientAndTrustsItOnRequest() throws Exception {
        // Only the server checks certificates, so the server's verdict on the client alone decides
        // each handshake.
        SslSupport server = support("server", true, ClientAuthMode.REQUIRED);
        SslSupport client = support("client", false, ClientAuthMode.REQUIRED);

        // The client's certificate is not yet trusted, so the handshake fails and its chain is
        // stored as the only untrusted entry.
        assertFalse(handshake(server, client));
        StoredX509Cert[] untrusted = server.getStoredUntrustedCerts();
        assertEquals(1, untrusted.length);

        // Trusting the stored chain removes it from the untrusted list; the next handshake then
        // succeeds and stores nothing.
        server.trustCert(untrusted[0], "client");
        assertEquals(0, server.getStoredUntrustedCerts().length);
        assertTrue(handshake(server, client));
        assertEquals(0, server.getStoredUntrustedCerts().length);

        // a longer chain keeps its first certificate under the alias
        SslSupport other = support("other", false, ClientAuthMode.REQUIRED);
        assertFalse(handshake(server, other));
        // The client's entry was already removed by trustCert, so index 0 holds the chain of the
        // newly rejected peer.
        X509Certificate otherCert = server.getStoredUntrustedCerts()[0].getChain()[0];
        server.trustCert(new StoredX509Cert(new X509Certificate[] {otherCert, untrusted[0].getChain()[0]}), "other");
        assertTrue(handshake(server, other));
    }

    @Test
    public void reloadsChangedKeyStore() throws Exception {
        SslSupport support = support("server", true, ClientAuthMode.REQUIRED);
        // A one-second check interval lets the reload be seen well within the polling time.
        support.setKeyStoreCheckSeconds(1);
        assertTrue(support.isKeyPresent("server"));
        assertFalse(support.isKeyPresent("added"));

        // The store file is rewritten with a key under the new alias, and its time moved ahead so
        // it differs from the time the store was loaded at even if the rewrite falls in the same
        // clock tick.
        TestTls.keyStore(support.getKeyStoreFile(), "added");
        support.getKeyStoreFile().setLastModified(System.currentTimeMillis() + 5000);
        // Polls up to 100 times at 100 ms, about 10 seconds, leaving as soon as the new key shows.
        for (int i = 0; i < 100 && !support.isKeyPresent("added"); i++) {
            Thread.sleep(100);
        }
        assertTrue(support.isKeyPresent("added"));
    }

    @Test
    public void checksSettingsAndAppliesWantedClientAuth() throws Exception {
        SslSupport support = new SslSupport();
        try {
            // A support with no settings must refuse to initialize, and the message names the
            // client auth mode.
            support.initialize();
            fail("initialized without settings");
        }
        catch (IllegalStateException e) {
            assertEquals("clientAuthMode not set", e.getMessage());
        }
        support = support("server", true, ClientAuthMode.WANTED);
        // Asking for the server socket factory initializes the support, which is why the setter
        // below is refused.
        SSLServerSocket socket = (SSLServerSocket) support.getSSLServerSocketFactory().createServerSocket(0);
        // WANTED asks the client for a certificate without requiring one.
        assertTrue(socket.getWantClientAuth());
        assertFalse(socket.getNeedClientAuth());
        socket.close();
        try {
            // Settings are fixed once initialized, so every setter call must come before the first
            // factory is taken.
            support.setKeyPassword("other");
            fail("changed after initialization");
        }
        catch (IllegalStateException e) {
            assertEquals("already initialized", e.getMessage());
        }
    }
}
