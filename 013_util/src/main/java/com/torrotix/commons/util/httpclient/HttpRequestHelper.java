/*
 * Sends a string body with POST or PUT to a URL and treats any status outside 2xx as a failure.
 * Each call builds a fresh client from a default ApacheHttpClientFactory, with no proxy,
 * credentials or key store, executes the request once, and closes the response and the client in a
 * finally block. All exceptions, including the status failure, are logged rather than thrown.
 */
package com.torrotix.commons.util.httpclient;

import com.torrotix.commons.util.IO;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpRequestHelper {
    private static final Logger log = Logger.getLogger(HttpRequestHelper.class);

    private HttpRequestHelper() {
    }

    public static void executePostRequest(String url, String body, String failureMessage) {
        executePostOrPutRequest(new HttpPost(url), body, failureMessage);
    }

    public static void executePutRequest(String url, String body, String failureMessage) {
        executePostOrPutRequest(new HttpPut(url), body, failureMessage);
    }

    public static void executePostOrPutRequest(HttpEntityEnclosingRequestBase method, String body, String failureMessage) {
        try {
            CloseableHttpClient httpClient = new ApacheHttpClientFactory().createHttpClient();

            CloseableHttpResponse response = null;
            try {
                // The body is sent as UTF-8 text.
                StringEntity entity = new StringEntity(body, IO.utf8().name());
                method.setEntity(entity);

                response = httpClient.execute(method);
                int code = response.getStatusLine().getStatusCode();

                // anything outside the 2xx range is a failure
                if (code < 200 || code > 299) {
                    // A custom failureMessage is a format string that receives the status code and
                    // then the URI; for example, 404 for /x gives "HTTP status code 404 for URL
                    // /x.".
                    if (failureMessage == null) {
                        failureMessage = "HTTP status code %s for URL %s.";
                    }
                    throw new RuntimeException(String.format(failureMessage, code, method.getURI()));
                }
                // Reads the rest of the body so that the entity is fully consumed before the
                // response is closed.
                EntityUtils.consume(response.getEntity());
            }
            finally {
                if (null != response) {
                    response.close();
                }
                httpClient.close();
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
