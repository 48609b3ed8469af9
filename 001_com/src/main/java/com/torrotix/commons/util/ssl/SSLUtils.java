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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * The certificate loaders log failures and return null instead of throwing.
 */
public class SSLUtils {
    private static final Logger log =
            Logger.getLogger(SSLUtils.class);

    /**
     * Retrieves X509 certificate from file
     *
     * @param certFile  File object with full path to certificate
     * @return          An instance of X509 certificate
     */
    public static X509Certificate getCertFromFile(File certFile) {
        // Stays null on any failure: a null, missing or unreadable file, or content that is not a
        // certificate.
        X509Certificate cert = null;
        try {
            if (null == certFile || !certFile.canRead()) {
                throw new IOException("File " + certFile + " is unreadable");
            }
            FileInputStream fis = new FileInputStream(certFile);
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                cert = (X509Certificate)cf.generateCertificate(fis);
            }
            finally {
                // Closed whether parsing succeeds or fails.
                fis.close();
            }
        }
        catch (Exception e) {
            log.error("SSLUtils: Can't open certificate. " + e.getMessage());
        }
        return cert;
    }


    /**
     * A possible source of trusted certificates is local disc.
     *
     * @param fileUri	A full URI path to file that contains a certificate.
     * 					Protocol prefix is required.
     *
     * @return          An instance of X509 certificate or null if conversion
     *              	from URI to file fails.
     */
    public static X509Certificate getCertFromUri(String fileUri) {
        X509Certificate result = null;
        try {
			// Spaces are escaped so that a path like "file:/C:/My Certs/ca.pem" parses as a URI.
			// new File(URI) then requires an absolute, hierarchical "file" URI.
			result = getCertFromFile (new File (new URI (fileUri.replaceAll(" ", "%20"))));
		} catch (Exception e) {
			log.error ("SSLUtils: Cannot convert "+fileUri+" to valid URI.");
		}
        return result;
    }


    /**
     * A possible source of trusted certificates is an HTTP-based resource.
     *
     * @param certUrl   A full web path with protocol prefix to a file that contains a certificate.
     *
     * @return          An instance of X509 certificate
     */
    public static X509Certificate getCertFromWeb(String certUrl) {
        X509Certificate certificate = null;
        try {
            URL url = new URL(certUrl);
            URLConnection conn = url.openConnection();
            // Timeouts are in milliseconds: 20 s to connect and 60 s to read.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            InputStream inputStream = conn.getInputStream();
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                certificate = (X509Certificate)cf.generateCertificate(inputStream);
            }
            catch (Exception e) {
                // parse failures yield null without logging
            }
            finally {
                inputStream.close();
            }
        }
        catch (Exception e) {
            // Failures to open or read the connection are logged and yield null.
            log.error("SSLUtils: Can't download certificate from  " + certUrl + ". " + e.getMessage());
        }
        return certificate;
    }
    
    
    /**
     * Download certificate.
     *
     * @param certUrl   A full path to certificate to download.
     *
     * @return          An instance of X509 certificate or null if certUrl is null
     *                  or in case of any exception
     */
    public static X509Certificate getCertificate(String certUrl) {
        X509Certificate result = null;
        if (null != certUrl) {
            // resource should be downloaded via http
            if (certUrl.startsWith("http://") || certUrl.startsWith("https://")) {
                result = getCertFromWeb(certUrl);
            }
            // resource should be downloaded from file system
            else if (certUrl.startsWith("file:/")) {
                result = getCertFromUri(certUrl);
            }
            else {
                // Anything else is treated as a file system path, relative to the working
                // directory when not absolute.
                result = getCertFromFile(new File(certUrl));
            }
        }
        return result;
    }
    

    /**
     * Checks whether given certificate is signed by this authority.
     *
     * @param   certificate certificate to check signature on
     * @param   caCertificate
     *                      certificate of CA that may have issued certificate
     *
     * @return  true if <code>caCertificate</code> issued certificate
     */
    public static boolean isCertificateSignedByThisCA(
            final X509Certificate certificate,
            final X509Certificate caCertificate) {
        boolean result;
        try {
            // verify the authority signed the certificate
            certificate.verify(caCertificate.getPublicKey());
            result = true;
        }
        catch (final Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Checks whether given CRL attests that it was issued by given CA
     * certificate.
     *
     * @param   crl         CRL to check
     * @param   caCertificate
     *                      certificate of CA that may have issued CRL
     *
     * @return  true if <code>caCertificate</code> issued <code>crl</code>
     */
    public static boolean isCRLIssuedByThisCA(
            final X509CRL crl,
            final X509Certificate caCertificate) {

        boolean result;
        try {
            // verify the authority signed the CRL
            crl.verify(caCertificate.getPublicKey());
            result = true;
        }
        catch (final Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Checks whether the given CRL has expired.
     *
     * @param crl a CRL to check expiration on
     * @return true if the CRL's next update time has passed
     */
    public static boolean isCRLExpired(final X509CRL crl) {
        // A CRL without a nextUpdate time never counts as expired. The comparison uses the current
        // system clock.
        return null != crl.getNextUpdate()
                && crl.getNextUpdate().before(new Date());
    }
    
    /** Sets the enabled protocols on the given socket.
     * 
     * @param socket the socket to modify 
     * @param enabledProtocols the list of protocols to enable
     * @return true if the protocols were enabled
     */
    public static boolean setEnabledProtocols(final SSLSocket socket,
            final List<String> enabledProtocols) {
        boolean res = false;

        // A null or empty list leaves the socket untouched and returns false.
        if (null != enabledProtocols && !enabledProtocols.isEmpty()) {
            List<String> protocols = new ArrayList<String>(enabledProtocols);
            // validate
            protocols.retainAll(Arrays.asList(socket.getSupportedProtocols()));
            // set on socket
            socket.setEnabledProtocols(protocols.toArray(
                    new String[protocols.size()]));
            
            // Logs what the socket reports after the change, once per socket, at info level.
            log.info("SSL Enabled Protocols: " +
                    Arrays.asList(socket.getEnabledProtocols()));
            // True means the socket was modified, even if the filtered list ended up shorter than
            // the requested one.
            res = true;
        }
        
        return res;
    }

    /** Sets the enabled protocols on the given server socket.
     * 
     * @param socket the socket to modify 
     * @param enabledProtocols the list of protocols to enable
     * @return true if the protocols were enabled
     */
    public static boolean setEnabledProtocols(final SSLServerSocket socket,
            final List<String> enabledProtocols) {
        boolean res = false;

        // Same rules as the SSLSocket overload: null or empty changes nothing and returns false.
        if (null != enabledProtocols && !enabledProtocols.isEmpty()) {
            List<String> protocols = new ArrayList<String>(enabledProtocols);
            // validate
            protocols.retainAll(Arrays.asList(socket.getSupportedProtocols()));
            // set on socket
            socket.setEnabledProtocols(protocols.toArray(
                    new String[protocols.size()]));
            
            log.info("SSL Enabled Protocols: " +
                    Arrays.asList(socket.getEnabledProtocols()));
            res = true;
        }
        
        return res;
    }
    
    public static String[] filterSupportedProtocols(
            String[] enabledProtocols, SSLContext context) {
        // A null context passes a null supported list.
        return filterSupportedProtocols(enabledProtocols,
                context != null ? context.getSupportedSSLParameters().getProtocols() : null);
    }
    
    public static String[] filterSupportedProtocols(
            String[] enabledProtocols, String[] supportedProtocols) {
        // A null or empty input is returned as the same array, unfiltered.
        if (null != enabledProtocols && enabledProtocols.length > 0) {
            List<String> protocols =
                    new ArrayList<String>(Arrays.asList(enabledProtocols));
            // Keeps the order and any duplicates of enabledProtocols, dropping names absent from
            // supportedProtocols.
            protocols.retainAll(Arrays.asList(supportedProtocols));
            return protocols.toArray(new String[protocols.size()]);
        }
        return enabledProtocols;
    }
}
