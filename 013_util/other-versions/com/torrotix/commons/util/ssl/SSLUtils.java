/*
 * Static helpers that load an X.509 certificate from a plain path, a file: URI or an http/https
 * URL, and check certificates and CRLs against a CA's public key. getCertificate picks the loader
 * by the string's prefix, and the URI loader turns the URI into a File and reuses the file loader.
 * The loaders catch failures and return null instead of throwing, so callers must test for null.
 */
package com.torrotix.commons.util.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;

public class SSLUtils {
    private static final Logger log = Logger.getLogger(SSLUtils.class);
    
    public static X509Certificate getCertFromFile(File certFile) {
        X509Certificate cert = null; 
        try {
            // An unreadable file is turned into an exception so it takes the same
            // log-and-return-null path as a parse error.
            if (null == certFile || !certFile.canRead()) {
                throw new IOException("File " + certFile.toString() + " is unreadable");
            }
            FileInputStream fis = new FileInputStream(certFile);            
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cert = (X509Certificate)cf.generateCertificate(fis);
        } catch (Exception e) {
            log.error("SSLUtils: Can't open certificate. " + e.getMessage());
        }
        
        return cert;
    }
    
    /**
     * Example: "file:/certs/my ca.pem" becomes "file:/certs/my%20ca.pem" before parsing; a URI
     * that is not a file: URI makes the File constructor throw, which ends in the catch and a null
     * result.
     */
    public static X509Certificate getCertFromUri(String fileUri) {
        X509Certificate result = null;
        try {
            // URIs can't contain spaces
            result = getCertFromFile(new File(new URI(fileUri.replaceAll(" ", "%20"))));
        } catch (Exception e) {
            log.error("SSLUtils: Cannot convert " + fileUri + " to valid URI.");
        }
        
        return result;
    }
    
    public static X509Certificate getCertFromWeb(String certUrl) {
        X509Certificate certificate = null;
        
        try {
            URL url = new URL(certUrl);        
            URLConnection conn  = url.openConnection();
            
            conn.setConnectTimeout(20000);  // 20 sec
            conn.setReadTimeout(60000);     // 1 min
            
            // The connection is opened here, under the 20 second connect and 60 second read limits
            // set above.
            InputStream inputStream = conn.getInputStream();
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                certificate = (X509Certificate)cf.generateCertificate(inputStream);
            }
            catch (Exception ex) { 
            }
            finally {
                inputStream.close();
            }
        }
        catch (Exception ex) {
            log.error("SSLUtils: Can't download certificate from  " + certUrl + ". " + ex.getMessage());
        }
        
        return certificate;
    }
    
    public static X509Certificate getCertificate(String certUrl) {
        X509Certificate result = null;
        if (null != certUrl) {
            if (certUrl.startsWith("http://") || certUrl.startsWith("https://")) {
                result = getCertFromWeb(certUrl);
            }
            else if (certUrl.startsWith("file:/")) {
                result = getCertFromUri(certUrl);
            }
            else {
                result = getCertFromFile(new File(certUrl));
            }
        }
        
        return result;
    }
    
    public static boolean isCertificateSignedByThisCA(X509Certificate certificate, X509Certificate caCertificate) {
        boolean result = false;
        
        try {
            // verify throws when the signature does not match the CA key or its algorithm is
            // unavailable; any exception yields false.
            certificate.verify(caCertificate.getPublicKey());
            result = true;
        } catch (Exception ex) {
            return false;
        }
        return result;
    }

    
    public static boolean isCRLIssuedByThisCA(X509CRL crl, X509Certificate caCertificate) {
        boolean result = false;
        
        try {
            crl.verify(caCertificate.getPublicKey());
            result = true;
        } catch (Exception ex) {
            return false;
        }
        return result;
    }
    
    /**
     * A CRL without a next-update date is never reported as expired; otherwise it counts as
     * expired once that date lies before the current time.
     */
    public static boolean isCRLExpired(X509CRL crl) {
        return 
            (null != crl.getNextUpdate())
           && crl.getNextUpdate().before(new Date());
    }
    
}
