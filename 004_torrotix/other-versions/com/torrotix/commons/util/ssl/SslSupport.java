package com.torrotix.commons.util.ssl;

import com.torrotix.jdkfactory.JavaIoFactory;
import com.torrotix.jdkfactory.JavaSecurityFactory;
import com.torrotix.jdkfactory.JavaxNetSslFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * Creates SSL socket factories backed by a key store file, optionally
 * reloading the key store when the file changes.
 *
 */
public class SslSupport {

    private static Logger log = Logger.getLogger(SslSupport.class);

    /**
     * Factory for java.io objects.
     */
    private JavaIoFactory javaIoFactory = new JavaIoFactory();

    /**
     * Factory for javax.net.ssl objects.
     */
    private JavaxNetSslFactory javaxNetSslFactory = new JavaxNetSslFactory();

    /**
     * Factory for java.security objects.
     */
    private JavaSecurityFactory javaSecurityFactory = new JavaSecurityFactory();

    /**
     * Factory for com.torrotix.commons.util.ssl objects.
     */
    private ComTorrotixCommonsUtilSslFactory commonsUtilSslFactory =
        new ComTorrotixCommonsUtilSslFactory();

    /**
     * The SSLContext initialized with the designated key stores.
     */
    private SSLContext sslContext;

    /**
     * The crypto key store.
     */
    private KeyStore keyStore;

    /**
     * Check certificates provided by peers.
     */
    private boolean checkCertificates = true;

    /**
     *
     * The client auth mode for this support object.
     */
    private ClientAuthMode clientAuthMode;

    /**
     * The key store password.
     */
    private String keyStorePassword;

    /**
     * The key password.
     */
    private String keyPassword;

    /**
     * The key store file.
     */
    private File keyStoreFile;

    /**
     * The thread to check if the key store has changed.
     */
    private Thread keyStoreCheckThread;

    /**
     * The time of the most recent modification to the keystore file.
     */
    private long keyStoreLastModified;

    /**
     * The number of seconds to wait between attempts to check for
     * updates to the keystore file.
     */
    private int keyStoreCheckSeconds;

    /**
     * @return the client auth mode for this support object.
     */
    public ClientAuthMode getClientAuthMode() {
        return clientAuthMode;
    }
    /**
     * Set the client auth mode for this support object.
     * @param clientAuthMode the client auth mode
     */
    public void setClientAuthMode(ClientAuthMode clientAuthMode) {
        assertNotInitialized();
        this.clientAuthMode = clientAuthMode;
    }


    /**
     * @return the number of seconds between checks for updates to the key store file.
     */
    public int getKeyStoreCheckSeconds() {
        return keyStoreCheckSeconds;
    }

    /**
     * Sets the number of seconds between checks for updates to the key store file.
     * @param keyStoreCheckSeconds the number of seconds
     */
    public void setKeyStoreCheckSeconds(int keyStoreCheckSeconds) {
        assertNotInitialized();
        this.keyStoreCheckSeconds = keyStoreCheckSeconds;
    }

    /**
     * @return true if certificates should be checked.
     */
    public boolean isCheckCertificates() {
        return checkCertificates;
    }


    /**
     * Sets if certificates should be checked.
     * @param secure true if checks should be performed
     */
    public void setCheckCertificates(boolean secure) {
        assertNotInitialized();
        this.checkCertificates = secure;
    }


    /**
     * @return the key store password.
     */
    public String getKeyStorePassword() {
        return keyStorePassword;
    }


    /**
     * Sets the key store password.
     * @param keyStorePassword the key store password.
     */
    public void setKeyStorePassword(String keyStorePassword) {
        assertNotInitialized();
        this.keyStorePassword = keyStorePassword;
    }


    /**
     * @return the key password.
     */
    public String getKeyPassword() {
        return keyPassword;
    }


    /**
     * Sets the key password.
     * @param keyPassword the key password.
     */
    public void setKeyPassword(String keyPassword) {
        assertNotInitialized();
        this.keyPassword = keyPassword;
    }


    /**
     * @return the keyStoreFile
     */
    public File getKeyStoreFile() {
        return keyStoreFile;
    }


    /**
     * @param keyStoreFile the keyStoreFile to set
     */
    public void setKeyStoreFile(File keyStoreFile) {
        assertNotInitialized();
        this.keyStoreFile = keyStoreFile;
    }


    /**
     * @return An SSL client socket factory.  Performs validation and
     * then basically aliases SSL context.
     *
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public SSLSocketFactory getSSLSocketFactory()
        throws GeneralSecurityException, IOException {
        initialize();
        return getSSLContext().getSocketFactory();
    }


    /**
     * @return An SSL server socket factory for the current auth client mode.
     *      Performs validation and then basically aliases SSL context.
     *
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public SSLServerSocketFactory getSSLServerSocketFactory()
        throws GeneralSecurityException, IOException {

        initialize();

        SSLServerSocketFactory factory = getSSLContext().getServerSocketFactory();
        ClientAuthMode mode = getClientAuthMode();
        return getCommonsUtilSslFactory().
            newClientAuthSSLServerSocketFactory(factory, mode);
    }


    /**
     * Validates the required properties, loads the key store and, if a check
     * interval is set, starts a daemon thread that reloads the key store when
     * the file changes.
     */
    public synchronized void initialize()
        throws GeneralSecurityException, IOException {

        if (!isInitialized()) {
            validateAtInitialization();
            loadKeyStore();

            if (getKeyStoreCheckSeconds() > 0) {
                Runnable keyStoreCheckRunnable = new Runnable() {
                    private long sleepMS = getKeyStoreCheckSeconds() * 1000;
                    public void run() {
                        while (true) {
                            try {
                                Thread.sleep(sleepMS);
                                if (getKeyStoreFile().lastModified() > keyStoreLastModified) {
                                    // log it
                                    log.info("Detected a changed to the SSL keystore, reloading the keystore");

                                    loadKeyStore();
                                }
                            }
                            // catch and log, then keep monitoring
                            catch (InterruptedException  e) {
                                log.warn("SslSupport Keystore Monitor Error: " + e.toString());
                            }
                            catch (GeneralSecurityException e) {
                                log.warn("SslSupport Keystore Monitor Error: " + e.toString());
                            }
                            catch (IOException e) {
                                log.warn("SslSupport Keystore Monitor Error: " + e.toString());
                            }
                        }
                    }
                };
                keyStoreCheckThread = new Thread(null, keyStoreCheckRunnable, "SslSupport-KeyStoreMonitor");
                keyStoreCheckThread.setDaemon(true);
                keyStoreCheckThread.start();
            }
        }
    }

    /**
     * Loads the key store to be used.  Also updates the SSL context used
     * by this object.
     *
     * @throws GeneralSecurityException
     * @throws IOException
     */
    protected synchronized void loadKeyStore()
            throws GeneralSecurityException, IOException {

        keyStoreLastModified = getKeyStoreFile().lastModified();

        this.setKeyStore(newKeyStore());
        loadKeyStore(getKeyStore(), getKeyStoreFile(), getKeyStorePassword());

        KeyManager[] keyManagers = newKeyManagers(getKeyStore(),
                getKeyPassword());
        TrustManager[] trustManagers = newTrustManagers(getKeyStore());
        SecureRandom random = newSecureRandom();

        // initialized new SSL context
        if (this.getSSLContext() == null) {
            this.setSSLContext(newSSLContext(keyManagers, trustManagers, random));
        }
        // update existing context
        else {
            this.getSSLContext().init(keyManagers, trustManagers, random);
        }

    }

    /**
     * Indicates if the SSL keystore contains a key entry for the given alias.
     *
     * @param keystoreAlias The alias to use in the lookup.
     * @return boolean True if the keystore contains a key entry.
     */
    public boolean isKeyPresent(String keystoreAlias)
            throws GeneralSecurityException, IOException {

        initialize();

        return getKeyStore().isKeyEntry(keystoreAlias);
    }

    /**
     * Checks for simple state errors.
     * @exception IllegalStateException if missing a required state variable
     */
    protected void validateAtInitialization() {

        if (getClientAuthMode() == null) {
            throw new IllegalStateException("clientAuthMode not set");
        }

        if (getKeyStorePassword() == null) {
            throw new IllegalStateException("keyStorePassword not set");
        }

        if (getKeyPassword() == null) {
            throw new IllegalStateException("keyPassword not set");
        }

        if (getKeyStoreFile() == null) {
            throw new IllegalStateException("keyStoreFile not set");
        }

    }

    /**
     * The SSL context, or null if not initialized.
     * @return the sslContext
     */
    protected synchronized SSLContext getSSLContext() {
        return sslContext;
    }

    /**
     * Sets the ssl context.
     * @param sslContext the sslContext to set
     */
    protected synchronized void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * @return true if this support has been initialized.
     */
    protected boolean isInitialized() {
        return getSSLContext() != null;
    }

    /**
     * Asserts if the object is already initialized.
     * @exception IllegalStateException if the object is already initialized
     */
    protected void assertNotInitialized() {
        if (isInitialized()) {
            throw new IllegalStateException("already initialized");
        }
    }

    /**
     * @param key_store the key store to read
     * @param password the password to open the key store
     * @return the default key managers
     * @throws GeneralSecurityException
     */
    protected KeyManager[] newKeyManagers(KeyStore key_store, String password)
        throws GeneralSecurityException {
        KeyManagerFactory keyManagerFactory = newKeyManagerFactory(key_store, password);
        return keyManagerFactory.getKeyManagers();
    }

    /**
     * If trust checking is enabled then use the default trust managers.  If
     * disabled, then replace the trust managers with one that is "open."
     * @param key_store the key store to read if populated
     * @return the trust managers according to the value of isCheckCertificates
     * @throws KeyStoreException
     */
    protected TrustManager[] newTrustManagers(KeyStore key_store)
        throws KeyStoreException {
        TrustManager[] result;

        if (isCheckCertificates()) {
            TrustManagerFactory factory = newTrustManagerFactory();
            factory.init(key_store);
            result = factory.getTrustManagers();
        }
        else {
            result = newOpenTrustManagers();
        }

        return result;
    }

    /**
     * @return a SHA-1 PRNG secure random or:
     *      throws exception if secure random prng is not available.
     */
    protected SecureRandom newSecureRandom() {
        String algorithm = "SHA1PRNG";
        try {
            return getJavaSecurityFactory().newSecureRandom(algorithm);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                "Secure random algorithm \"" + algorithm + "\" is not available",
                e);
        }
    }

    /**
     * @return a trust manager array containing an "open" trust manager.
     */
    protected TrustManager[] newOpenTrustManagers() {
        return new TrustManager[] {getCommonsUtilSslFactory()
            .newOpenX509TrustManager()};
    }

    /**
     * @return the default trust manager factory.
     */
    protected TrustManagerFactory newTrustManagerFactory() {
        JavaxNetSslFactory sslFactory = getJavaxNetSslFactory();
        String algorithm = sslFactory.getTrustManagerFactoryDefaultAlgorithm();
        try {
            return sslFactory.newTrustManagerFactory(algorithm);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("The default trust manager algorithm is unavailable", e);
        }
    }

    /**
     * @param key_store
     * @param password
     * @return the default key manager factory.
     */
    protected KeyManagerFactory newKeyManagerFactory(KeyStore key_store, String password)
        throws GeneralSecurityException {
        JavaxNetSslFactory sslFactory = getJavaxNetSslFactory();
        String algorithm = sslFactory.getKeyManagerFactoryDefaultAlgorithm();
        KeyManagerFactory mgr_factory = sslFactory.newKeyManagerFactory(algorithm);
        mgr_factory.init(key_store, password.toCharArray());
        return mgr_factory;
    }

    /**
     * @param keyManagers
     * @param trustManagers
     * @param secureRandom
     * @return an SSL context for the "SSL" protocol.
     */
    protected SSLContext newSSLContext(KeyManager[] keyManagers,
            TrustManager[] trustManagers, SecureRandom secureRandom) {

        String protocol = "SSL";
        try {
            SSLContext result = getJavaxNetSslFactory().newSSLContext(protocol);
            result.init(keyManagers, trustManagers, secureRandom);
            return result;
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SSL protocol \"" + protocol + "\" is not available", e);
        }
        catch (KeyManagementException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Loads a keystore.
     *
     * @param keystore the keystore to populate
     * @param file the file to read
     * @param password the password to use to open the keystore
     * @throws GeneralSecurityException
     * @throws IOException
     */
    protected void loadKeyStore(KeyStore keystore,
                                File file,
                                String password)
        throws GeneralSecurityException, IOException {

        InputStream in = getJavaIoFactory().newFileInputStream(file);
        try {
            keystore.load(in, password.toCharArray());
        }
        finally {
            in.close();
        }
    }

    /**
     * @return a key store of type JKS.
     */
    protected KeyStore newKeyStore() {

        String type = "JKS";
        try {
            return getJavaSecurityFactory().newKeyStore(type);
        }
        catch (KeyStoreException e) {
            throw new RuntimeException("Key store type \"" + type + "\" is not available", e);
        }
    }


    /**
     * Sets the java.security factory used to allocate objects the package
     * or subclasses thereof.
     * @param javaSecurityFactory the factory to set
     */
    protected void setJavaSecurityFactory(JavaSecurityFactory javaSecurityFactory) {
        this.javaSecurityFactory = javaSecurityFactory;
    }


    /**
     * Returns the java.security factory used to allocate objects the package
     * or subclasses thereof.
     * @return the javaSecurityFactory
     */
    protected JavaSecurityFactory getJavaSecurityFactory() {
        return javaSecurityFactory;
    }


    /**
     * Sets the java.io factory used to allocate objects used by this package
     * or subclasses thereof.
     * @param javaIoFactory the factory to set
     */
    protected void setJavaIoFactory(JavaIoFactory javaIoFactory) {
        this.javaIoFactory = javaIoFactory;
    }


    /**
     * Returns the java.io factory used to allocate objects used by this package
     * or subclasses thereof.
     * @return the javaIoFactory
     */
    protected JavaIoFactory getJavaIoFactory() {
        return javaIoFactory;
    }


    /**
     * Sets the javax.net.ssl factory used to allocate objects used by this package
     * or subclasses thereof.
     * @param javaxNetSslFactory the factory to set
     */
    protected void setJavaxNetSslFactory(JavaxNetSslFactory javaxNetSslFactory) {
        this.javaxNetSslFactory = javaxNetSslFactory;
    }


    /**
     * Returns the javax.net.ssl factory used to allocate objects used by this package
     * or subclasses thereof.
     * @return the javaxNetSslFactory
     */
    protected JavaxNetSslFactory getJavaxNetSslFactory() {
        return javaxNetSslFactory;
    }


    /**
     * Sets the com.torrotix.commons.util.ssl factory used to allocate objects used by this package
     * or subclasses thereof.
     * @param commonsUtilSslFactory the factory to set
     */
    protected void setCommonsUtilSslFactory(
        ComTorrotixCommonsUtilSslFactory commonsUtilSslFactory) {
        this.commonsUtilSslFactory = commonsUtilSslFactory;
    }


    /**
     * Returns the com.torrotix.commons.util.ssl factory used to allocate objects used by this package
     * or subclasses thereof.
     * @return the commonsUtilSslFactory
     */
    protected ComTorrotixCommonsUtilSslFactory getCommonsUtilSslFactory() {
        return commonsUtilSslFactory;
    }

    protected void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    protected KeyStore getKeyStore() {
        return keyStore;
    }
}
