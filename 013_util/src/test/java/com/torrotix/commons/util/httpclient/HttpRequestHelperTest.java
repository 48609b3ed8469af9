/*
 * Starts a local HTTP server through TestTls whose handler records each request's method, URI and
 * UTF-8 body. It then sends a POST and a PUT through HttpRequestHelper and compares the record
 * with the expected requests in order.
 */
package com.torrotix.commons.util.httpclient;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.ssl.TestTls;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class HttpRequestHelperTest {

    @Test
    public void postsAndPutsBody() throws Exception {
        // A copy-on-write list because the handler adds from server threads while the test thread
        // reads the result.
        final List<String> received = new CopyOnWriteArrayList<String>();
        HttpServer server = TestTls.httpServer(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + IO.readText(IO.reader(exchange.getRequestBody(), IO.utf8())));
                // A length of -1 means no response body; closing the exchange ends the response so
                // the helper's call can return.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
            // The bodies hold a non-ASCII character, so the record matches only if the helper
            // sends them in UTF-8, the charset the handler decodes with.
            HttpRequestHelper.executePostRequest(url, "näme=1", null);
            HttpRequestHelper.executePutRequest(url + "/1", "näme=2", "failed: %s %s");
        }
        finally {
            // stop(0) stops the server without waiting for open exchanges, and the finally block
            // frees the port even when a request throws.
            server.stop(0);
        }
        assertEquals("[POST /items näme=1, PUT /items/1 näme=2]", received.toString());
    }
}
