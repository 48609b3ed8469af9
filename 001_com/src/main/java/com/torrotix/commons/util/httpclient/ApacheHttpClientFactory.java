package com.torrotix.commons.util.httpclient;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.ssl.CompositeX509TrustManager;
import com.torrotix.commons.util.ssl.OpenX509TrustManager;
import com.torrotix.commons.util.ssl.SSLUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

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
import org.apache.log4j.Logger;

public class ApacheHttpClientFactory {

    private static final Logger log = Logger.getLogger(ApacheHttpClientFactory.class);

    private String proxyHost = null;
    private Integer proxyPort = null;
    private String authUsername = null;
    private String authPassword = null;
    private String[] supportedSSLProtocols = null;
    private boolean useSSLTrustStrategy = false;
    private String keyStorePassword = null;
    private String keyPassword = null;
    private String keyStoreFilePath = null;
    private boolean followRedirects = true;
    /**
     * Constructs a new {@code ApacheHttpClientFactory}
     */
    public ApacheHttpClientFactory() {
    }

    /**
     * Constructs a new {@code ApacheHttpClientFactory}
     *
     * @param proxyHost host of proxy server
     * @param proxyPort port of proxy server
     */
    public ApacheHttpClientFactory(String proxyHost, Integer proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * The proxy host
     *
     * @param proxyHost the host name to set
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * The proxy port
     *
     * @param proxyPort the port to set
     */
    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * The username for authentication
     *
     * @param authUsername the username for authentication
     */
    public void setAuthUsername(String authUsername) {
        this.authUsername = authUsername;
    }

    /**
     * The password for authentication
     *
     * @param authPassword the password for authentication
     */
    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    /**
     * The supported SSL protocols
     *
     * @param supportedSSLProtocols the supported SSL protocols
     */
    public void setSupportedSSLProtocols(String[] supportedSSLProtocols) {
        this.supportedSSLProtocols = supportedSSLProtocols;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * Get the keystore password used for verification by the client
     *
     * @return the password for the keystore
     */
    public String getKeyStorePassword() {
        return this.keyStorePassword;
    }

    /**
     * The password for the key store
     *
     * @param keyStorePassword password for the key store
     */
    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * Get the key password used for verification by the client
     *
     * @return the key password used for verification by the client
     */
    public String getKeyPassword() {
        return this.keyPassword;
    }

    /**
     * Set the key password used for verification by the client
     *
     * @param keyPassword key password for the keystore
     */
    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * Get path to key store
     *
     * @return file path to key store
     */
    public String getKeyStoreFilePath() {
        return this.keyStoreFilePath;
    }

    /**
     * Set path to key store
     *
     * @param keyStoreFilePath file path to key store
     */
    public void setKeyStoreFilePath(String keyStoreFilePath) {
        this.keyStoreFilePath = keyStoreFilePath;
    }


    /**
     * Set list of supported SSL protocols
     *
     * @param supportedSSLProtocolsList the list of supported SSL protocols
     */
    public void setSupportedSSLProtocols(List<String> supportedSSLProtocolsList) {
        if (null != supportedSSLProtocolsList && !supportedSSLProtocolsList.isEmpty()) {
            this.supportedSSLProtocols = supportedSSLProtocolsList.toArray(new String[supportedSSLProtocolsList.size()]);
        }
    }

    public void setUseSSLTrustStrategy(boolean useSSLTrustStrategy) {
        this.useSSLTrustStrategy = useSSLTrustStrategy;
    }

    /**
     * Decrypts keystore and key passwords if they are encrypted
     */
    private void decryptPasswords() {
        try {
            if (null != this.keyStorePassword) {
                this.keyStorePassword = CryptStringUtil.decrypt(this.keyStorePassword);
            }
            if (null != this.keyPassword) {
                this.keyPassword = CryptStringUtil.decrypt(this.keyPassword);
            }
        } catch (GeneralSecurityException e) {
            // passwords that cannot be decrypted are used as given
        }
    }

    /**
     * Helper method to get a supported cryptographic algorithm. If the preferred algorithm is not
     * supported, the default trust manager algorithm is returned and a debug message is logged.
     *
     * @param preferredAlg the preferred algorithm to be used
     * @return a crypto algorithm that is supported by this system
     */
    private static String getSupportedAlgorithm(String preferredAlg) {
        try {
            KeyManagerFactory.getInstance(preferredAlg);
            return preferredAlg;
        } catch (NoSuchAlgorithmException e) {
            log.debug("Preferred algorithm " + preferredAlg + " is not supported, will use default: "
                    + TrustManagerFactory.getDefaultAlgorithm());
            return TrustManagerFactory.getDefaultAlgorithm();
        }
    }

    /**
     * Helper method to get the SSL context.
     *
     * @return the SSLContext for the key managers and trust managers
     */
    private SSLContext getSSLContext() throws Exception {
        decryptPasswords();

        // Get keystore used for verification
        KeyStore ks = getKeyStore();
        String alg = getSupportedAlgorithm("SunX509"); // Sun Java 2 Standard Edition (J2SE) X.509 KeyManager

        // Key manager
        KeyManager[] keyManagers = {getKeyManager(alg, ks,
                StringUtils.isEmpty(this.keyPassword) ? null : this.keyPassword.toCharArray())};

        // Trust manager
        TrustManager[] trustManagers = {useSSLTrustStrategy ? new OpenX509TrustManager() :
                // Combine the default trust manager with one for the keystore
                new CompositeX509TrustManager(Arrays.asList(getTrustManager(KeyManagerFactory.getDefaultAlgorithm(), null),
                        getTrustManager(alg, ks)))};

        SSLContext sslcontext = SSLContext.getInstance("TLS");
        sslcontext.init(keyManagers, trustManagers, null);

        return sslcontext;
    }


    private X509KeyManager getKeyManager(String alg, KeyStore keyStore, char[] password) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(alg);
        factory.init(keyStore, password);
        return (X509KeyManager) Arrays.asList(factory.getKeyManagers()).get(0);
    }

    private X509TrustManager getTrustManager(String alg, KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(alg);
        factory.init(keyStore);
        return (X509TrustManager) Arrays.asList(factory.getTrustManagers()).get(0);
    }

    /**
     * Loads the keystore from its file path, using the keystore password
     * to verify its integrity.
     *
     * @return the loaded keystore, or null if path or password is not set
     */
    private KeyStore getKeyStore() throws Exception {

        if (keyStorePassword == null || keyStorePassword.isEmpty() || keyStoreFilePath == null || keyStoreFilePath.isEmpty()) {
            return null;
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream fis = new FileInputStream(keyStoreFilePath);
        keyStore.load(fis, keyStorePassword.toCharArray());
        fis.close();

        return keyStore;
    }

    /**
     * Helper method to get the credential provider.
     *
     * @return a CredentialsProvider to be used for auth
     */
    private CredentialsProvider getCredentialsProvider() throws Exception {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        if (!StringUtils.isEmpty(authUsername)) {
            credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY), new UsernamePasswordCredentials(authUsername, authPassword));
        }
        return credentialsProvider;
    }

    /**
     * Set the SSL Protocol, the SSLcontext and the HostNameVerifier
     *
     * @param sslContext the SSL context for the socket factory
     * @return the SSL socket factory
     */
    private SSLConnectionSocketFactory getSSLConnectionSocketFactory(SSLContext sslContext) {
        return new SSLConnectionSocketFactory(
                sslContext,
                SSLUtils.filterSupportedProtocols(supportedSSLProtocols, sslContext),
                null,
                SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    /**
     * The socket configuration based on SSL protocol and the SSL context.
     *
     * @return the registry
     */
    private Registry<ConnectionSocketFactory> getSocketFactoryRegistry() throws Exception {
        return RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", getSSLConnectionSocketFactory(getSSLContext()))
                .build();
    }

    /**
     * Sets the proxy
     */

    private void setProxy(HttpClientBuilder httpClientBuilder) {
        if (!StringUtils.isEmpty(proxyHost) && proxyPort != null && proxyPort > 0) {
            httpClientBuilder.setRoutePlanner(new DefaultProxyRoutePlanner(new HttpHost(proxyHost, proxyPort)));
        }
    }

    /**
     * Creates CloseableHttpClient
     *
     * @return a http client built with the proxy and ssl context
     */
    public CloseableHttpClient createHttpClient() throws Exception {

        final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(getSocketFactoryRegistry());
        final HttpClientBuilder httpClientBuilder = HttpClients.custom().setConnectionManager(cm);
        httpClientBuilder.setDefaultCredentialsProvider(getCredentialsProvider());
        setProxy(httpClientBuilder);
        if (!followRedirects) {
            httpClientBuilder.disableRedirectHandling();
        }
        return httpClientBuilder.build();
    }
}
