/*
 * Holds SSL settings given through synchronized setters, then on first use loads a JKS key store
 * from a file and builds one SSLContext from it, handing out its socket factories wrapped to apply
 * the client auth mode and protocol list. Setters are allowed only before initialization, which is
 * marked by the context being non-null, and initialize checks that the required settings are
 * present. With a positive check interval, a daemon thread polls the file's modification time and
 * re-initializes the same context from the reloaded store. Certificates reported as untrusted are
 * gathered in a set, and trustCert writes a chosen chain into the key store file and reloads it.
 */
package com.torrotix.commons.util.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public class SslSupport implements X509CertStore {
    private static final Logger log = Logger.getLogger(SslSupport.class);

    /**
     * Null until the first successful loadKeyStore; non-null is what counts as initialized, and
     * later reloads call init on this same object rather than replacing it.
     */
    private SSLContext sslContext;
    private KeyStore keyStore;
    
    /**
     * When false, newTrustManagers skips the key-store-based TrustManagerFactory and uses a single
     * OpenX509TrustManager.
     */
    private boolean checkCertificates = true;
    /**
     * When true, the trust managers are passed to StoringX509TrustManager.wrap together with this
     * object as the X509CertStore.
     */
    private boolean storeUntrustedCertificates;        
    private ClientAuthMode clientAuthMode;
    private String keyStorePassword;
    private String keyPassword;
    private File keyStoreFile;
    private List<String> enabledProtocols;
    private Thread keyStoreCheckThread;
    /**
     * File timestamp recorded at the last load; the monitor thread reloads only when the file's
     * current timestamp is greater.
     */
    private long keyStoreLastModified;
    /**
     * Zero or negative means no monitor thread; a positive value is the polling interval in
     * seconds.
     */
    private int keyStoreCheckSeconds;
    
    /**
     * Guarded by its own lock rather than by this object, so store and removal do not wait on
     * initialization or a reload.
     */
    private final Set<StoredX509Cert> untrustedCertSet = new HashSet<StoredX509Cert>();
    
    
    /*******************************************************
     * Property setters
     *******************************************************/
    public synchronized ClientAuthMode getClientAuthMode() {
        return clientAuthMode;
    }


    public synchronized void setClientAuthMode(
            ClientAuthMode clientAuthMode) {
        // Like every setter here, throws IllegalStateException once initialize has built the
        // context.
        assertNotInitialized();
        this.clientAuthMode = clientAuthMode;
    }


    public synchronized int getKeyStoreCheckSeconds() {
        return keyStoreCheckSeconds;
    }


    public synchronized void setKeyStoreCheckSeconds(int keyStoreCheckSeconds) {
        assertNotInitialized();
        this.keyStoreCheckSeconds = keyStoreCheckSeconds;
    }


    public synchronized boolean isCheckCertificates() {
        return checkCertificates;
    }


    public synchronized void setCheckCertificates(boolean checkCertificates) {
        assertNotInitialized();
        this.checkCertificates = checkCertificates;
    }


    public synchronized boolean isStoreUntrustedCertificates() {
        return storeUntrustedCertificates;
    }


    public synchronized void setStoreUntrustedCertificates(boolean storeUntrustedCertificates) {
        assertNotInitialized();
        this.storeUntrustedCertificates = storeUntrustedCertificates;
    }


    public synchronized String getKeyStorePassword() {
        return keyStorePassword;
    }
    
    
    public synchronized void setKeyStorePassword(String keyStorePassword) {
        assertNotInitialized();
        this.keyStorePassword = keyStorePassword;
    }
    
    
    public synchronized String getKeyPassword() {
        return keyPassword;
    }


    public synchronized void setKeyPassword(String keyPassword) {
        assertNotInitialized();
        this.keyPassword = keyPassword;
    }

    
    public synchronized void setEnabledProtocols(List<String> enabledProtocols) {
        assertNotInitialized();
        // Passed by reference to each wrapped factory; null or empty leaves protocols as the
        // underlying factories set them.
        this.enabledProtocols = enabledProtocols;
    }
    
    
    public synchronized File getKeyStoreFile() {
        return keyStoreFile;
    }


    public synchronized void setKeyStoreFile(File keyStoreFile) {
        assertNotInitialized();
        this.keyStoreFile = keyStoreFile;
    }
    
    
    /*******************************************************
     * Public API
     *******************************************************/    
    public synchronized SSLSocketFactory getSSLSocketFactory() 
            throws GeneralSecurityException, IOException {
        // Initializes on first call; each call returns a new wrapper around the context's current
        // socket factory.
        initialize();
        
	    SSLSocketFactory factory = getSSLContext().getSocketFactory();
        return new CustomSSLSocketFactory(factory, enabledProtocols);
    }
    
    
    public synchronized SSLServerSocketFactory getSSLServerSocketFactory() 
            throws GeneralSecurityException, IOException {
        initialize();
        
        SSLServerSocketFactory factory = getSSLContext().getServerSocketFactory();
        // The client auth mode is read here, at factory creation, and applied by the wrapper to
        // every server socket it creates.
        return new ClientAuthSSLServerSocketFactory(factory, clientAuthMode, enabledProtocols);
    }    
    
    
    public synchronized void initialize() 
            throws GeneralSecurityException, IOException {
        // Once the context exists this does nothing, so the monitor thread is started at most
        // once; if loading fails, no thread starts and a later call tries again.
        if (!isInitialized()) {
            
            // Runs before any file access, so a missing setting fails with IllegalStateException
            // instead of a file error.
            validateAtInitialization();
            
            loadKeyStore();
            
            if (this.keyStoreCheckSeconds > 0) {
                Runnable keyStoreCheckRunnable = new Runnable() {
                    // Example: a 30 second setting gives a 30000 ms sleep between checks.
                    private long sleepMS = keyStoreCheckSeconds * 1000;
                    
                    public void run() {
                        while (true) {
                            try {
                                Thread.sleep(sleepMS);
                                
                                // Takes the same lock as the public synchronized methods, so a
                                // reload never interleaves with initialize, trustCert or factory
                                // creation.
                                synchronized (SslSupport.this) {
                                    // A strictly newer timestamp is needed; a file replaced with
                                    // an older timestamp, or a missing file (lastModified returns
                                    // 0), does not trigger a reload.
                                    if (keyStoreFile.lastModified() > keyStoreLastModified) {
                                        log.info("Detected a changed to the SSL keystore, reloading the keystore");
                                        loadKeyStore();
                                    }
                                }
                            }
                            catch (InterruptedException e) {
                                // The error is logged and the loop carries on; being a daemon, the
                                // thread does not keep the JVM alive.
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
                
                this.keyStoreCheckThread = new Thread(null, 
                        keyStoreCheckRunnable, "SslSupport-KeyStoreMonitor");
                this.keyStoreCheckThread.setDaemon(true);
                this.keyStoreCheckThread.start();
            }
        }
    }


    public synchronized boolean isKeyPresent(String name) 
            throws GeneralSecurityException, IOException {
        
        initialize();
        // True only for key entries, such as a private key with its chain; a trusted-certificate
        // entry under that alias gives false.
        return keyStore.isKeyEntry(name);
    }



    /*******************************************************
     * Private API
     *******************************************************/
    private void loadKeyStore() 
            throws GeneralSecurityException, IOException {
        
        // The timestamp is taken before reading, so a change made during the read still looks
        // newer at the next poll.
        keyStoreLastModified = keyStoreFile.lastModified();
        
        keyStore = newKeyStore();
        loadKeyStore(keyStore, keyStoreFile, keyStorePassword);
        
        // Private keys are unlocked with keyPassword while the store was opened with
        // keyStorePassword; the same loaded store also supplies the trust anchors.
        KeyManager[] keyManagers = newKeyManagers(keyStore, keyPassword);
        TrustManager[] trustManagers = newTrustManagers(keyStore);
        
        SecureRandom secureRandom = newSecureRandom();
        
        // The first load creates the context; reloads re-initialize the existing one, so
        // isInitialized stays true throughout.
        if (sslContext == null) {
            sslContext = newSSLContext(keyManagers, trustManagers, secureRandom);
        } 
        else {
            sslContext.init(keyManagers, trustManagers, secureRandom);
        }
    }


    /**
     * Only these four settings are required; the check interval, the two flags and the protocol
     * list may keep their defaults.
     */
    private void validateAtInitialization() {
        if (this.clientAuthMode == null) {
            throw new IllegalStateException("clientAuthMode not set");
        }
        
        if (this.keyStorePassword == null) {
            throw new IllegalStateException("keyStorePassword not set");
        }
        
        if (this.keyPassword == null) {
            throw new IllegalStateException("keyPassword not set");
        }
        
        if (this.keyStoreFile == null) {
            throw new IllegalStateException("keyStoreFile not set");
        }
    }
    
    
    private SSLContext getSSLContext() {
        return this.sslContext;
    }
    
    
    private boolean isInitialized() {
        return getSSLContext() != null;
    }
    
    
    private void assertNotInitialized() {
        if (isInitialized()) {
            throw new IllegalStateException("already initialized");
        }
    }
    
    
    private KeyManager[] newKeyManagers(KeyStore store, String password) 
            throws GeneralSecurityException {
        
        KeyManagerFactory keyManagerFactory = newKeyManagerFactory(store, password);
        return keyManagerFactory.getKeyManagers();
    }
    
    
    private TrustManager[] newTrustManagers(KeyStore store) 
            throws KeyStoreException {
        
        TrustManager[] result;
        
        // Example: with checking and storing both on, the default-algorithm trust managers built
        // from the key store are wrapped with this object; with checking off, the single
        // OpenX509TrustManager is wrapped instead.
        if (isCheckCertificates()) {
	        TrustManagerFactory trustManagerFactory = newTrustManagerFactory();
	        trustManagerFactory.init(store);
	        result = trustManagerFactory.getTrustManagers();
	    }
	    else {
	        result = newOpenTrustManagers();
	    }
	    
	    if (isStoreUntrustedCertificates()) {
	        result =  StoringX509TrustManager.wrap(result, this);
	    }
	    
	    return result;
    }

    
    private SecureRandom newSecureRandom() {
        String algorithm = "SHA1PRNG";
        try {
            return SecureRandom.getInstance(algorithm);
        } 
        catch (NoSuchAlgorithmException e) {
            // A missing algorithm here, as in the other fixed-name lookups below, surfaces as an
            // unchecked RuntimeException.
            throw new RuntimeException("Secure random algorithm \"" + algorithm +
                "\" is not available", e);
        }
    }
    
    
    private TrustManager[] newOpenTrustManagers() {
        return new TrustManager[] { 
            new OpenX509TrustManager() 
        };
    }
    
    
    private TrustManagerFactory newTrustManagerFactory() {
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        try {
            return TrustManagerFactory.getInstance(algorithm);
        } 
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("The default trust manager algorithm is unavailable", e);
        }
    }
    
    
    private KeyManagerFactory newKeyManagerFactory(KeyStore store, String password) 
            throws GeneralSecurityException {
        
        String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);
        factory.init(store, password.toCharArray());
        return factory;
    }
    

    private SSLContext newSSLContext(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) {
        SSLContext localSslContext;
        
        // The generic "SSL" name leaves protocol versions to the provider; the enabledProtocols
        // list is what narrows them per socket.
        String protocol = "SSL";
        try {
            localSslContext = SSLContext.getInstance(protocol);
            localSslContext.init(keyManagers, trustManagers, random);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SSL protocol \"" + protocol + "\" is not available", e);
        }
        catch (KeyManagementException e) {
            throw new RuntimeException(e.toString(), e);
        }
        
        return localSslContext;
    }
    
    
    private void loadKeyStore(KeyStore keystore, File file, String password) 
            throws GeneralSecurityException, IOException {
        
        InputStream in = new FileInputStream(file);
        try {
            // The stream is closed even when the password is wrong or the file cannot be parsed.
            keystore.load(in, password.toCharArray());
        }
        finally {
            in.close();
        }
    }
    
    
    private KeyStore newKeyStore() {
        // JKS is the only type used, both for loading and for the rewrite in trustCert.
        String type = "JKS";
        try {
            return KeyStore.getInstance(type);
        }
        catch (KeyStoreException e) {
            throw new RuntimeException("Key store type \"" + type + "\" is not available", e);
        }
    }
    
    
    /*******************************************************
     * X509CertStore API
     *******************************************************/
    public void store(StoredX509Cert cert, boolean trusted) {
        // Trusted reports are dropped; untrusted ones are added, and HashSet ignores one equal to
        // a certificate already held, judged by StoredX509Cert's equals and hashCode.
        if (!trusted) {
            synchronized(untrustedCertSet) {
                untrustedCertSet.add(cert);
            }
        }
    }
    
    
    public StoredX509Cert[] getStoredTrustedCerts() {
        // store never collects trusted certificates, and this method returns null rather than an
        // array.
        return null;
    }
    
    
    public StoredX509Cert[] getStoredUntrustedCerts() {
        StoredX509Cert[] certs = null;
        
        synchronized(untrustedCertSet) {
            // Copies under the lock so callers get a snapshot they can iterate while new
            // certificates keep arriving.
            certs = untrustedCertSet.toArray(new StoredX509Cert[untrustedCertSet.size()]);
        }
        
        return certs;
    }
    
    
    public void removeUntrustedCert(StoredX509Cert cert) {
        synchronized(untrustedCertSet) {
            untrustedCertSet.remove(cert);
        }
    }
    
    
    public synchronized void trustCert(StoredX509Cert storedCert, String alias) throws Exception {
        log.info("Trusting cert " + storedCert + " as alias '" + alias + "'.");
        
        // Add trusted certificate to the keystore
        KeyStore keyStore = newKeyStore();
        // A separate copy is read from disk, so the new entries are added to the file's current
        // contents rather than to the in-memory store.
        loadKeyStore(keyStore, keyStoreFile, keyStorePassword);
        
        X509Certificate[] chain = storedCert.getChain();
        for (int i = 0; i < chain.length; i++) {
            // Example: alias "partner" with a three-certificate chain stores "partner",
            // "partner-1" and "partner-2"; existing entries under those aliases are replaced.
            keyStore.setCertificateEntry(i == 0 ? alias : alias + "-" + i, chain[i]);
        }
        
        FileOutputStream keyStoreOut = null;
        try {
            log.info("Updating keystore '" + keyStoreFile + "'...");
            // Opening the stream truncates the file at once; store then writes the whole key store
            // protected by the key store password.
            keyStoreOut = new FileOutputStream(keyStoreFile);
            keyStore.store(keyStoreOut, keyStorePassword.toCharArray());
            
            // Remove untrusted certificate
            removeUntrustedCert(storedCert);
            
            // Reload the keystore
            log.info("Reloading keystore '" + keyStoreFile + "'...");
            // Runs only after the write and the removal have succeeded, and updates
            // keyStoreLastModified, so the monitor thread does not reload the same change again.
            loadKeyStore();
            log.info("Reloading keystore complete.");
        }
        catch (Exception e) {
            log.error("Error updating keystore with trusted certificate.", e);
            
            // Any failure in writing, removal or reload is logged and rethrown as a
            // KeyStoreException wrapping the cause.
            throw new KeyStoreException(e);
        }
        finally {
            if (keyStoreOut != null) {
                keyStoreOut.close();
            }
        }
    }
}
