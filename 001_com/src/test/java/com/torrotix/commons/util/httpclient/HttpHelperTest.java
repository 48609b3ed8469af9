/*
 * Sends requests through HttpHelper.sendRequest to loopback servers and checks, from what the
 * recorder saw, the method, content type, authentication headers, TLS protocol and body, and that
 * an error status is thrown. The recorder appends one line per request to received, which the
 * assertions compare as a whole list.
 */
package com.torrotix.commons.util.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fenmemex.ra.commons.shared.HttpMethod;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.ssl.TestTls;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copy-on-write list because the handler runs on the server's threads while the test thread
     * reads it.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();

    /**
     * Answers 200 with -1 as length, meaning no response body; absent headers are recorded as null
     * and a non-TLS connection as plain.
     */
    private final HttpHandler recorder = new HttpHandler() {
        public void handle(HttpExchange exchange) throws IOException {
            String protocol = exchange instanceof HttpsExchange
                    ? ((HttpsExchange) exchange).getSSLSession().getProtocol() : "plain";
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + exchange.getRequestHeaders().getFirst("ALFSSOAuthNToken") + " " + protocol
                    + " " + IO.readText(IO.reader(exchange.getRequestBody(), IO.utf8())));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        }
    };

    @Test
    public void sendsRequestOverTlsWithClientKeystoreAndBasicAuth() throws Exception {
        // The helper is handed the same keystore the server uses, which lets the handshake with
        // the server's self-signed certificate succeed.
        File keyStore = TestTls.keyStore(new File(tmp.getRoot(), "server.jks"), "server");
        HttpsServer server = TestTls.httpsServer(keyStore, recorder);
        try {
            HttpHelper.sendRequest(new HttpParameters.HttpParametersBuilder()
                    .setUrl("https://127.0.0.1:" + server.getAddress().getPort() + "/hook")
                    .setHttpMethod(HttpMethod.POST).setContentType("application/json").setBody("{\"a\":1}")
                    .setUserName("user").setUserPassword("pw")
                    .setServerKeystorePath(keyStore.getPath()).setServerKeystorePassword(TestTls.STORE_PASSWORD)
                    .setServerKeystoreKeyPassword(TestTls.KEY_PASSWORD).setServerSslEnabledProtocols("TLSv1.2")
                    .build());
        }
        finally {
            // Stopping before the assertion is fine because the handler records the request before
            // answering, and sendRequest has already had that answer.
            server.stop(0);
        }
        // application/json gains a UTF-8 charset, the credentials arrive as a Basic Authorization
        // header, and without an SSO token that header is null.
        assertEquals("[POST application/json; charset=UTF-8 Basic dXNlcjpwdw== null TLSv1.2 {\"a\":1}]",
                received.toString());
    }

    @Test
    public void sendsUntypedBodyAsOctetStreamWithToken() throws Exception {
        HttpServer server = TestTls.httpServer(recorder);
        try {
            // With no content type the body goes as application/octet-stream; the SSO token
            // travels in the ALFSSOAuthNToken header, and without credentials no Authorization
            // header is sent.
            HttpHelper.sendRequest(new HttpParameters.HttpParametersBuilder()
                    .setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/hook")
                    .setHttpMethod(HttpMethod.PATCH).setBody("raw").setSsoToken("token").build());
        }
        finally {
            server.stop(0);
        }
        assertEquals("[PATCH application/octet-stream null token plain raw]", received.toString());
    }

    @Test
    public void failedRequestIsThrown() throws Exception {
        // Every request gets 404 with no body.
        HttpServer server = TestTls.httpServer(exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
        try {
            HttpHelper.sendRequest(new HttpParameters.HttpParametersBuilder()
                    .setUrl(url).setHttpMethod(HttpMethod.GET).build());
            fail("no failure thrown");
        }
        catch (RuntimeException e) {
            // sendRequest throws a RuntimeException whose message names the status and the URL.
            assertEquals("HTTP status code 404 for URL " + url + ".", e.getMessage());
        }
        finally {
            server.stop(0);
        }
    }
}
