/*
 * Drives ApacheHttpClientFactory against loopback servers from TestTls: mutual TLS with keystore
 * passwords encrypted for CryptStringUtil, basic authentication, protocol restriction, trust-all
 * mode and a proxy. The echo handler writes back what the server saw, so each expected string
 * shows the client certificate subject, the TLS protocol or requested URI, and the authenticated
 * principal. The key field and the system property named by CryptStringUtil.KEY_PROPERTY are
 * shared between encrypt, the tests and clearKey, which runs after each test.
 */
package com.torrotix.commons.util.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.ssl.TestTls;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApacheHttpClientFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * AES key for encrypt; JUnit builds a new instance per test, so each test gets its own array,
     * and only the mutual-TLS test fills it with random bytes.
     */
    private final byte[] key = new byte[16];

    /** Answers with the client's certificate subject (or "anonymous"), the TLS protocol or proxied URI, and the user. */
    private final HttpHandler echo = new HttpHandler() {
        // Over plain HTTP via stays the request URI, which for a proxied request is the absolute
        // URL; getPrincipal is null unless the context has an authenticator, giving the trailing
        // null in several expected strings.
        public void handle(HttpExchange exchange) throws IOException {
            String peer = "anonymous", via = exchange.getRequestURI().toString();
            if (exchange instanceof HttpsExchange) {
                via = ((HttpsExchange) exchange).getSSLSession().getProtocol();
                try {
                    // getPeerPrincipal throws when the client sent no certificate, leaving peer as
                    // anonymous.
                    peer = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
                }
                catch (SSLPeerUnverifiedException e) {
                    // no client certificate
                }
            }
            byte[] body = (peer + " " + via + " " + exchange.getPrincipal()).getBytes(StandardCharsets.UTF_8);
            // The length header must be sent before the body, so the whole body is encoded first.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }
    };

    @After
    public void clearKey() {
        // Removes the key so the next test does not inherit it; the decrypt test expects its first
        // call to fail for lack of a key.
        System.clearProperty(CryptStringUtil.KEY_PROPERTY);
    }

    /**
     * Produces Base64 of a random 12-byte IV followed by the AES-GCM ciphertext with its 128-bit
     * tag, the layout CryptStringUtil.decrypt reads back in these tests; a new IV per call makes
     * two encryptions of the same text differ.
     */
    private String encrypt(String plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Builds a fresh client per call and returns the status code, a space and the body text,
     * closing the response before the client.
     */
    private static String get(ApacheHttpClientFactory factory, String url) throws Exception {
        CloseableHttpClient client = factory.createHttpClient();
        try {
            CloseableHttpResponse response = client.execute(new HttpGet(url));
            try {
                return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
            }
            finally {
                response.close();
            }
        }
        finally {
            client.close();
        }
    }

    @Test
    public void clientPresentsKeystoreKeyWithEncryptedPasswordsAndAuthenticates() throws Exception {
        // Publishes the random key under KEY_PROPERTY so the factory can decrypt the keystore and
        // key passwords set below.
        new SecureRandom().nextBytes(key);
        System.setProperty(CryptStringUtil.KEY_PROPERTY, Base64.getEncoder().encodeToString(key));
        // One keystore serves both sides: the server presents and trusts its certificate, and the
        // client presents the same key, so the echoed subject is CN=localhost.
        File keyStore = TestTls.keyStore(new File(tmp.getRoot(), "both.jks"), "both");
        HttpsServer server = TestTls.httpsServer(keyStore, echo);
        // Only /secure demands basic authentication; the root context stays open, which the later
        // requests rely on.
        server.createContext("/secure", echo).setAuthenticator(new BasicAuthenticator("realm") {
            public boolean checkCredentials(String user, String password) {
                return "user".equals(user) && "pw".equals(password);
            }
        });
        try {
            ApacheHttpClientFactory factory = new ApacheHttpClientFactory();
            factory.setKeyStoreFilePath(keyStore.getPath());
            factory.setKeyStorePassword(encrypt(TestTls.STORE_PASSWORD));
            factory.setKeyPassword(encrypt(TestTls.KEY_PASSWORD));
            factory.setAuthUsername("user");
            factory.setAuthPassword("pw");
            // Restricting the client to TLSv1.2 is why the echoed protocol is TLSv1.2 and not the
            // default negotiated later.
            factory.setSupportedSSLProtocols(new String[] {"TLSv1.2"});
            String url = "https://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("200 CN=localhost TLSv1.2 realm:user", get(factory, url + "/secure"));

            // no keystore: the JDK's trusted authorities alone refuse the server's own certificate
            try {
                get(new ApacheHttpClientFactory(), url);
                fail("untrusted server accepted");
            }
            catch (SSLHandshakeException e) {
                // expected
            }
            // The trust strategy accepts the self-signed server; with no keystore the client sends
            // no certificate, no protocol restriction lets TLSv1.3 be chosen, and the root context
            // has no authenticator.
            ApacheHttpClientFactory trustAll = new ApacheHttpClientFactory();
            trustAll.setUseSSLTrustStrategy(true);
            assertEquals("200 anonymous TLSv1.3 null", get(trustAll, url));
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void sendsThroughProxy() throws Exception {
        HttpServer proxy = TestTls.httpServer(echo);
        try {
            // The echo server is given as proxy, so the request goes to it with the absolute URI
            // in its request line, which comes back as via.
            ApacheHttpClientFactory factory = new ApacheHttpClientFactory("127.0.0.1", proxy.getAddress().getPort());
            assertEquals("200 anonymous http://torrotix.invalid/page null", get(factory, "http://torrotix.invalid/page"));
        }
        finally {
            proxy.stop(0);
        }
    }

    @Test
    public void decryptRefusesWithoutKeyAndForeignValues() throws Exception {
        String encrypted = encrypt("secret");
        // Base64 of the 12-byte IV fills the first 16 characters, so character 20 lies in the
        // ciphertext; swapping it for A or B always changes it.
        String tampered = encrypted.substring(0, 20) + (encrypted.charAt(20) == 'A' ? 'B' : 'A') + encrypted.substring(21);
        // The first value fails because no key is set yet; the catch then sets the key, so
        // changeit and the tampered text must fail on their content, and only the untouched value
        // finally decrypts.
        for (String value : new String[] {encrypted, "changeit", tampered}) {
            try {
                CryptStringUtil.decrypt(value);
                fail(value + " decrypted");
            }
            catch (GeneralSecurityException e) {
                System.setProperty(CryptStringUtil.KEY_PROPERTY, Base64.getEncoder().encodeToString(key));
            }
        }
        assertEquals("secret", CryptStringUtil.decrypt(encrypted));
    }
}
