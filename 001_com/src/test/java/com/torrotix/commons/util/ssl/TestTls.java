package com.torrotix.commons.util.ssl;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: JKS keystores and CRLs made with the JDK's keytool, and HTTP and HTTPS servers on loopback.
 */
public final class TestTls {
    public static final String STORE_PASSWORD = "storepass";
    public static final String KEY_PASSWORD = "keypass";

    private TestTls() {
    }

    /** Runs keytool on the keystore with the passwords above and the given arguments. */
    public static void keytool(File keyStore, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-keystore", keyStore.getPath(), "-storetype", "JKS", "-storepass", STORE_PASSWORD));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = IO.readText(IO.reader(process.getInputStream(), IO.utf8()));
        assertEquals(output, 0, process.waitFor());
    }

    /** Makes a keystore with a new key pair for CN=localhost and 127.0.0.1 under the alias. */
    public static File keyStore(File file, String alias) throws Exception {
        keytool(file, "-genkeypair", "-alias", alias, "-keypass", KEY_PASSWORD, "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-validity", "2");
        return file;
    }

    /** A TLS context with the keystore's keys that trusts the keystore's certificates. */
    public static SSLContext context(File keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(keyStore);
        try {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEY_PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Starts an HTTP server on 127.0.0.1; the caller stops it. */
    public static HttpServer httpServer(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * Starts an HTTPS server on 127.0.0.1 with the keystore's key, which asks clients for a certificate
     * that the keystore trusts; the caller stops it.
     */
    public static HttpsServer httpsServer(File keyStore, HttpHandler handler) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context(keyStore)) {
            public void configure(HttpsParameters params) {
                params.setWantClientAuth(true);
            }
        });
        server.createContext("/", handler);
        server.start();
        return server;
    }
}
