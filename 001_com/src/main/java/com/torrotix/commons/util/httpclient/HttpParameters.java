/*
 * Immutable holder for everything HttpHelper needs to send one request: target, method, body and
 * content type, failure message template, credentials, keystore settings and TLS protocols.
 * Instances come only from the nested builder, whose setters return the builder for chaining;
 * build copies the builder's current values into a new object. Nothing is validated, so any field
 * may be null, and the consumer decides what null means: HttpHelper, for example, treats a null
 * content type as octet-stream and a null failure message as its default text.
 */
package com.torrotix.commons.util.httpclient;

import com.fenmemex.ra.commons.shared.HttpMethod;

public final class HttpParameters {
    private final String url;
    private final HttpMethod httpMethod;
    /**
     * MIME type only; HttpHelper adds a UTF-8 charset itself, so a value that already carries
     * parameters is rejected there.
     */
    private final String contentType;
    private final String body;
    /**
     * Format template that receives the status code and then the request URI.
     */
    private final String failureMessage;
    /**
     * Used for Basic auth only when userPassword is also non-null.
     */
    private final String userName;
    private final String userPassword;
    private final String serverKeystorePath;
    /**
     * Passed to ApacheHttpClientFactory, which tries to decrypt this value and the key password,
     * and keeps each one as given if decryption throws a GeneralSecurityException.
     */
    private final String serverKeystorePassword;
    private final String serverKeystoreKeyPassword;
    /**
     * Comma-separated protocol names, e.g. "TLSv1.2,TLSv1.3", split by HttpHelper into an array.
     */
    private final String serverSslEnabledProtocols;
    /**
     * Sent as a header only when the Basic credentials are incomplete.
     */
    private final String ssoToken;

    /**
     * Private so that instances are made only through the builder; builder fields left unset stay
     * null here.
     */
    private HttpParameters(HttpParametersBuilder httpParametersBuilder) {
        this.url = httpParametersBuilder.url;
        this.httpMethod = httpParametersBuilder.httpMethod;
        this.contentType = httpParametersBuilder.contentType;
        this.body = httpParametersBuilder.body;
        this.failureMessage = httpParametersBuilder.failureMessage;
        this.userName = httpParametersBuilder.userName;
        this.userPassword = httpParametersBuilder.userPassword;
        this.serverKeystorePath = httpParametersBuilder.serverKeystorePath;
        this.serverKeystorePassword = httpParametersBuilder.serverKeystorePassword;
        this.serverKeystoreKeyPassword = httpParametersBuilder.serverKeystoreKeyPassword;
        this.serverSslEnabledProtocols = httpParametersBuilder.serverSslEnabledProtocols;
        this.ssoToken = httpParametersBuilder.ssoToken;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBody() {
        return body;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getServerKeystorePath() {
        return serverKeystorePath;
    }

    public String getServerKeystorePassword() {
        return serverKeystorePassword;
    }

    public String getServerKeystoreKeyPassword() {
        return serverKeystoreKeyPassword;
    }

    public String getServerSslEnabledProtocols() {
        return serverSslEnabledProtocols;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    /**
     * Mutable and reusable: every field starts null and keeps its last set value across build
     * calls.
     */
    public static class HttpParametersBuilder {
        private String url;
        private HttpMethod httpMethod;
        private String contentType;
        private String body;
        private String failureMessage;
        private String userName;
        private String userPassword;
        private String serverKeystorePath;
        private String serverKeystorePassword;
        private String serverKeystoreKeyPassword;
        private String serverSslEnabledProtocols;
        private String ssoToken;

        public HttpParametersBuilder setUrl(final String url) {
            this.url = url;
            return this;
        }

        public HttpParametersBuilder setHttpMethod(final HttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public HttpParametersBuilder setContentType(final String contentType) {
            this.contentType = contentType;
            return this;
        }

        public HttpParametersBuilder setBody(final String body) {
            this.body = body;
            return this;
        }

        public HttpParametersBuilder setFailureMessage(final String failureMessage) {
            this.failureMessage = failureMessage;
            return this;
        }

        public HttpParametersBuilder setUserName(final String userName) {
            this.userName = userName;
            return this;
        }

        public HttpParametersBuilder setUserPassword(final String userPassword) {
            this.userPassword = userPassword;
            return this;
        }

        public HttpParametersBuilder setServerKeystorePath(final String serverKeystorePath) {
            this.serverKeystorePath = serverKeystorePath;
            return this;
        }

        public HttpParametersBuilder setServerKeystorePassword(final String serverKeystorePassword) {
            this.serverKeystorePassword = serverKeystorePassword;
            return this;
        }

        public HttpParametersBuilder setServerKeystoreKeyPassword(final String serverKeystoreKeyPassword) {
            this.serverKeystoreKeyPassword = serverKeystoreKeyPassword;
            return this;
        }

        public HttpParametersBuilder setServerSslEnabledProtocols(final String serverSslEnabledProtocols) {
            this.serverSslEnabledProtocols = serverSslEnabledProtocols;
            return this;
        }

        public HttpParametersBuilder setSsoToken(final String ssoToken) {
            this.ssoToken = ssoToken;
            return this;
        }

        /**
         * Each call returns a new snapshot, so later setter calls do not change objects already
         * built.
         */
        public HttpParameters build() {
            return new HttpParameters(this);
        }
    }
}
