/*
 * Builds Apache CloseableHttpClient instances from settings that callers put into mutable fields,
 * through the constructors and setters, before calling createHttpClient. createHttpClient builds a
 * pooling connection manager over a registry that maps "http" to plain sockets and "https" to an
 * SSL socket factory built from getSSLContext. It then adds a credentials provider, an optional
 * proxy route and optional redirect disabling. getSSLContext decrypts the stored key store
 * passwords in place, loads key and trust material from the one key store file when it is set, and
 * applies the optional accept-all trust strategy.
 */
package com.torrotix.commons.util.httpclient;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;

/**
 * Factory to create an Apache CloseableHttpClient with default credentials provider and SSL connection socket factory.
 * <p>
 * Creates CloseableHttpClient instances with a PoolingHttpClientConnectionManager.
 * Supports a set proxy host and port. Supports set SSL protocols.
 */
public class ApacheHttpClientFactory {
    
    /**
     * The proxy is used only when the host is non-empty and the port is non-null and greater than
     * zero (see setProxy).
     */
    private String proxyHost = null;
    private Integer proxyPort = null;

    /**
     * The credentials are registered only when the username is non-empty, and they apply to any
     * host, realm and scheme; a null password is passed on as is.
     */
    private String authUsername = null;
    private String authPassword = null;
    /**
     * Null leaves the choice of protocols to SSLConnectionSocketFactory's defaults.
     */
    private String[] supportedSSLProtocols = null;

    /**
     * When true, every server certificate chain is accepted and the hostname verifier allows all
     * host names.
     */
    private boolean useSSLTrustStrategy = false;

    /**
     * Both passwords are held encrypted and are replaced by their decrypted values when
     * getSSLContext runs, so the getters return whichever form is current.
     */
    private String keyStorePassword = null;
    private String keyPassword = null;
    private String keyStoreFilePath = null;

    private boolean followRedirects = true;

    public ApacheHttpClientFactory() {
    }

    public ApacheHttpClientFactory(String proxyHost, Integer proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setAuthUsername(String authUsername) {
        this.authUsername = authUsername;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public void setSupportedSSLProtocols(String[] supportedSSLProtocols) {
        this.supportedSSLProtocols = supportedSSLProtocols;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getKeyStoreFilePath() {
        return keyStoreFilePath;
    }

    public void setKeyStoreFilePath(String keyStoreFilePath) {
        this.keyStoreFilePath = keyStoreFilePath;
    }

    /**
     * A null or empty list is ignored, so an earlier value survives; otherwise the list is copied
     * into a new array, e.g. ["TLSv1.2"] becomes a one-element array.
     */
    public void setSupportedSSLProtocols(List<String> supportedSSLProtocolsList) {
        if (null != supportedSSLProtocolsList && !supportedSSLProtocolsList.isEmpty()) {
            this.supportedSSLProtocols = supportedSSLProtocolsList.toArray(new String[0]);
        }
    }

    public void setUseSSLTrustStrategy(boolean useSSLTrustStrategy) {
        this.useSSLTrustStrategy = useSSLTrustStrategy;
    }

    /**
     * Decrypts each non-null password in place through CryptStringUtil. A GeneralSecurityException
     * is swallowed: keyStorePassword may already be decrypted if only keyPassword fails, and the
     * remaining fields stay as they were.
     */
    private void decryptPasswords() {
        try {
            if (null != keyStorePassword) {
                keyStorePassword = CryptStringUtil.decrypt(keyStorePassword);
            }
            if (null != keyPassword) {
                keyPassword = CryptStringUtil.decrypt(keyPassword);
            }
        }
        catch (GeneralSecurityException e) {
        }
    }

    /**
     * The passwords are decrypted before anything else because both the key and trust material
     * below open the key store with them.
     */
    @SuppressWarnings("deprecation")
    private SSLContext getSSLContext() throws Exception {
        SSLContextBuilder sslContextBuilder = SSLContexts.custom();
        decryptPasswords();
        // Key material is loaded only when the file path and both passwords are set; the store
        // password opens the file and the key password unlocks the private key inside it.
        if (null != keyStoreFilePath && null != keyStorePassword && null != keyPassword) {
            sslContextBuilder.loadKeyMaterial(new File(keyStoreFilePath), keyStorePassword.toCharArray(), keyPassword.toCharArray());
        }

        // A null strategy leaves certificate checks to the loaded trust material alone.
        TrustStrategy trustStrategy = null;
        if (useSSLTrustStrategy) {
            trustStrategy = new TrustStrategy() {
                @Override
                public boolean isTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    return true;
                }
            };
        }

        // The same key store file also serves as the trust store whenever its password is set.
        // Otherwise the null key store makes the trust managers fall back to the JVM default trust
        // store.
        if (null != keyStoreFilePath && null != keyStorePassword) {
            sslContextBuilder.loadTrustMaterial(new File(keyStoreFilePath), keyStorePassword.toCharArray(), trustStrategy);
        }
        else {
            sslContextBuilder.loadTrustMaterial(null, trustStrategy);
        }

        return sslContextBuilder.build();
    }

    private CredentialsProvider getCredentialsProvider() throws Exception {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        if (!StringUtils.isEmpty(authUsername)) {
            credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY),
                    new UsernamePasswordCredentials(authUsername, authPassword));
        }
        return credentialsProvider;
    }

    /**
     * Null cipher suites keep the defaults; the hostname verifier is chosen by
     * useSSLTrustStrategy.
     */
    private SSLConnectionSocketFactory getSSLConnectionSocketFactory(SSLContext sslcontext) {
        return new SSLConnectionSocketFactory(sslcontext, supportedSSLProtocols, null,
                useSSLTrustStrategy ? SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER
                        : SSLConnectionSocketFactory.getDefaultHostnameVerifier());
    }

    /**
     * Building the SSL context here means key store or password errors surface as exceptions from
     * createHttpClient.
     */
    private Registry<ConnectionSocketFactory> getSocketFactoryRegistry() throws Exception {
        return RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", getSSLConnectionSocketFactory(getSSLContext())).build();
    }

    /**
     * Example: host "proxy" with port 8080 sends every request through that proxy, while a port of
     * 0 or an empty host keeps direct routing.
     */
    private void setProxy(HttpClientBuilder httpClientBuilder) {
        if (!StringUtils.isEmpty(proxyHost) && proxyPort != null && proxyPort > 0) {
            httpClientBuilder.setRoutePlanner(new DefaultProxyRoutePlanner(new HttpHost(proxyHost, proxyPort)));
        }
    }

    /**
     * Each call builds a new connection manager and SSL context and throws on key store failures.
     * The caller owns the returned client and must close it.
     */
    public CloseableHttpClient createHttpClient() throws Exception {
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(getSocketFactoryRegistry());

        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setConnectionManager(connManager)
                .setDefaultCredentialsProvider(getCredentialsProvider());

        setProxy(httpClientBuilder);

        // Redirects follow the builder's default handling unless this flag is turned off.
        if (!followRedirects) {
            httpClientBuilder.disableRedirectHandling();
        }
        return httpClientBuilder.build();
    }
}
