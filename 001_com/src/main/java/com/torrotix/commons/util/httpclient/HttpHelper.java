/*
 * Sends one HTTP request described by an HttpParameters and turns any failure or non-2xx status
 * into a RuntimeException. sendRequest resolves the content type, picks a request class for the
 * method and attaches a body only when that class can carry one. executeRequest then adds an auth
 * header, builds a new client through ApacheHttpClientFactory from the parameters' keystore and
 * protocol settings, runs the request and closes both response and client. The class keeps no
 * mutable state, and each call to getCloseableHttpClient builds its own client.
 */
package com.torrotix.commons.util.httpclient;

import com.fenmemex.ra.commons.shared.HttpMethod;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpHelper {
    /*==================================================================================================================
     *
     *  Class Properties
     *
     *=================================================================================================================*/
    private static final Logger log = Logger.getLogger(HttpHelper.class);
    /**
     * Charset name used to encode octet-stream bodies and as the charset of every content type
     * built from a non-null string.
     */
    private static final String UTF_8 = IO.utf8().name();

    /**
     * Bare MIME type with no charset part, "application/json".
     */
    public static final String applicationJson = ContentType.APPLICATION_JSON.getMimeType();

    /*==================================================================================================================
     *  Constructors
     *=================================================================================================================*/
    private HttpHelper() {
    }

    /**
     * A null name maps to PUT; any other name is upper-cased before the enum lookup, so "patch"
     * gives PATCH. An unknown name is rethrown with the raw input as its message.
     */
    public static HttpMethod getSupportedHttpMethod(final String httpMethod) throws IllegalArgumentException {
        try {
            return httpMethod == null ? HttpMethod.PUT : HttpMethod.valueOf(httpMethod.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(httpMethod);
        }
    }

    /**
     * An invalid content type throws here, before any request object or client is built.
     */
    public static void sendRequest(final HttpParameters httpParameters) {
        final HttpMethod httpMethod = httpParameters.getHttpMethod();
        final String url = httpParameters.getUrl();
        final String contentType = httpParameters.getContentType();
        final ContentType supportedContentType = HttpHelper.getSupportedContentType(contentType);
        final HttpRequestBase request = getHttpRequest(httpMethod, url);

        // Among the five methods, only HttpPost, HttpPut and HttpPatch extend
        // HttpEntityEnclosingRequestBase, so a body given with GET or DELETE is dropped.
        if (request instanceof HttpEntityEnclosingRequestBase) {
            final HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase = (HttpEntityEnclosingRequestBase) request;
            final String body = httpParameters.getBody();
            final HttpEntity entity = getHttpEntity(supportedContentType, body);
            httpEntityEnclosingRequestBase.setEntity(entity);
        }
        // Set for every method. The value is the full ContentType text, e.g. "application/json;
        // charset=UTF-8", or "application/octet-stream" when no content type was given.
        request.setHeader("Content-Type", supportedContentType.toString());
        executeRequest(httpParameters, request);
    }

    private static HttpRequestBase getHttpRequest(final HttpMethod httpMethod, final String url) {
        switch (httpMethod) {
            case POST:
                return new HttpPost(url);
            case PUT:
                return new HttpPut(url);
            case GET:
                return new HttpGet(url);
            case DELETE:
                return new HttpDelete(url);
            case PATCH:
                return new HttpPatch(url);
            default:
                // Reached only for enum constants outside the five handled above.
                throw new IllegalArgumentException(httpMethod.name());
        }
    }

    /**
     * ContentType.create rejects a blank type or one containing a quote, comma or semicolon, so
     * "text/plain; charset=x" fails; the error is rethrown with the input as its message.
     */
    public static ContentType getSupportedContentType(final String contentType) throws IllegalArgumentException {
        try {
            return contentType == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.create(contentType, UTF_8);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(contentType);
        }
    }

    /**
     * The stream branch is taken when contentType is the APPLICATION_OCTET_STREAM constant, which
     * getSupportedContentType returns for a null content type.
     */
    private static HttpEntity getHttpEntity(final ContentType contentType, final String body) {
        return ContentType.APPLICATION_OCTET_STREAM.equals(contentType) ? getInputStreamEntity(body) : new StringEntity(body, contentType);
    }

    /**
     * The body becomes UTF-8 bytes in a stream entity with no declared length. On any exception,
     * including a null body, the error is logged and null is returned, so the request goes out
     * with no entity.
     */
    private static InputStreamEntity getInputStreamEntity(final String body) {
        try {
            final byte[] bytes = body.getBytes(UTF_8);
            final InputStream streamBody = new ByteArrayInputStream(bytes);
            return new InputStreamEntity(streamBody);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private static void executeRequest(final HttpParameters httpParameters, final HttpRequestBase httpRequestBase) {
        try {
            addBasicAuthHeader(httpRequestBase, httpParameters);
            final CloseableHttpClient client = getCloseableHttpClient(httpParameters);
            CloseableHttpResponse response = null;
            try {
                response = client.execute(httpRequestBase);
                final int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode < 200 || responseCode > 299) {
                    String failureMessage = httpParameters.getFailureMessage();
                    if (failureMessage == null) {
                        failureMessage = "HTTP status code %s for URL %s.";
                    }
                    throw new RuntimeException(String.format(failureMessage, responseCode, httpRequestBase.getURI()));
                }
                // Reads the body to its end so the pooled connection can be released before the
                // response is closed.
                EntityUtils.consume(response.getEntity());
            } finally {
                if (null != response) {
                    response.close();
                }
                // Runs after success and after the status exception alike, closing the response
                // before the client built for this call.
                client.close();
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // Runtime exceptions, including the status failure above, pass through unchanged after
            // logging; checked ones such as keystore or SSL setup errors are wrapped.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Basic credentials win only when both name and password are non-null; otherwise a non-null
     * SSO token is sent in its own header, and with neither, no auth header is added. If Basic
     * encoding fails, the error is logged and the request proceeds without the header.
     */
    private static void addBasicAuthHeader(final HttpRequestBase request, final HttpParameters httpParameters) {
        final String userName = httpParameters.getUserName();
        final String userPassword = httpParameters.getUserPassword();
        final String ssoToken = httpParameters.getSsoToken();
        if(userName != null && userPassword != null) {
            final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userName, userPassword);
            try {
                request.addHeader(new BasicScheme().authenticate(credentials, request, null));
            }
            catch (AuthenticationException e) {
                log.error(e.getMessage(), e);
            }
        } else if (ssoToken != null) {
            request.addHeader("ALFSSOAuthNToken", ssoToken);
        }
    }

    /**
     * Proxy and redirect settings are left at the factory defaults: no proxy, and redirects
     * followed. The protocol string is split on commas without trimming, so "TLSv1.2, TLSv1.3"
     * yields "TLSv1.2" and " TLSv1.3". A null string leaves the factory's protocol list unset.
     */
    private static CloseableHttpClient getCloseableHttpClient(final HttpParameters httpParameters) throws Exception {
        final ApacheHttpClientFactory clientFactory = new ApacheHttpClientFactory();
        clientFactory.setKeyStoreFilePath(httpParameters.getServerKeystorePath());
        clientFactory.setKeyStorePassword(httpParameters.getServerKeystorePassword());
        clientFactory.setKeyPassword(httpParameters.getServerKeystoreKeyPassword());

        final String serverSslEnabledProtocols = httpParameters.getServerSslEnabledProtocols();

        if (serverSslEnabledProtocols != null) {
            final String[] protocols = serverSslEnabledProtocols.split(",");
            clientFactory.setSupportedSSLProtocols(protocols);
        }
        return clientFactory.createHttpClient();
    }
}
