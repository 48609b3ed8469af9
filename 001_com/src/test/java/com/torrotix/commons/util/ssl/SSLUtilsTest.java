/*
 * Checks SSLUtils against certificates and CRLs that keytool makes once per class: loading a
 * certificate from a path, file URI or HTTP URL, signature and CRL issuer checks, CRL expiry, and
 * filtering TLS protocols to those a context or socket supports. makeCertificates fills the static
 * fields before any test runs, and all tests share them.
 */
package com.torrotix.commons.util.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSLUtilsTest {
    /**
     * A class rule, so the folder lives as long as the static fixtures made in makeCertificates.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File caFile;
    private static X509Certificate ca;
    private static X509Certificate other;

    /**
     * ca is exported as PEM text via -rfc and other as binary DER, so getCertificate meets both
     * encodings; each keystore holds its own self-signed key pair.
     */
    @BeforeClass
    public static void makeCertificates() throws Exception {
        File caStore = TestTls.keyStore(new File(tmp.getRoot(), "ca.jks"), "ca");
        // The parent directory name contains a space, so loading is tested on a path with a space;
        // the directory must exist before keytool writes into it.
        caFile = new File(tmp.getRoot(), "my certs/ca.pem");
        caFile.getParentFile().mkdir();
        TestTls.keytool(caStore, "-exportcert", "-rfc", "-alias", "ca", "-file", caFile.getPath());
        ca = SSLUtils.getCertificate(caFile.getPath());
        File otherStore = TestTls.keyStore(new File(tmp.getRoot(), "other.jks"), "other");
        File otherFile = new File(tmp.getRoot(), "other.pem");
        TestTls.keytool(otherStore, "-exportcert", "-alias", "other", "-file", otherFile.getPath());
        other = SSLUtils.getCertificate(otherFile.getPath());
        // Two CRLs signed with ca's key: current is valid for one day from now, expired started
        // ten days ago and lapsed after one day, so its next update lies in the past.
        TestTls.keytool(caStore, "-gencrl", "-alias", "ca", "-keypass", TestTls.KEY_PASSWORD,
                "-file", new File(tmp.getRoot(), "current.crl").getPath(), "-validity", "1");
        TestTls.keytool(caStore, "-gencrl", "-alias", "ca", "-keypass", TestTls.KEY_PASSWORD,
                "-file", new File(tmp.getRoot(), "expired.crl").getPath(), "-startdate", "-10d", "-validity", "1");
    }

    /**
     * Parses a CRL file from the folder; the stream is closed even if parsing throws.
     */
    private static X509CRL crl(String name) throws Exception {
        InputStream in = new FileInputStream(new File(tmp.getRoot(), name));
        try {
            return (X509CRL) CertificateFactory.getInstance("X509").generateCRL(in);
        }
        finally {
            in.close();
        }
    }

    @Test
    public void loadsCertificateFromPathFileUriAndWeb() throws Exception {
        // Serves ca.pem's bytes for any path, so the certificate can be loaded over HTTP.
        HttpServer server = TestTls.httpServer(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] pem = Files.readAllBytes(caFile.toPath());
                exchange.sendResponseHeaders(200, pem.length);
                exchange.getResponseBody().write(pem);
                exchange.close();
            }
        });
        try {
            assertEquals("CN=localhost", ca.getSubjectX500Principal().getName());
            assertEquals(ca, SSLUtils.getCertificate("file:" + caFile.getAbsolutePath()));
            assertEquals(ca, SSLUtils.getCertificate("http://127.0.0.1:" + server.getAddress().getPort() + "/ca.pem"));
        }
        finally {
            server.stop(0);
        }
        // Null, a missing file and a JKS file that is not a certificate each give null rather than
        // an exception.
        assertNull(SSLUtils.getCertificate(null));
        assertNull(SSLUtils.getCertificate(new File(tmp.getRoot(), "missing.pem").getPath()));
        assertNull(SSLUtils.getCertificate(new File(tmp.getRoot(), "ca.jks").getPath()));
    }

    @Test
    public void checksSignaturesAndCrls() throws Exception {
        // ca is self-signed, so it verifies as signed by itself, while other's key did not sign
        // it.
        assertTrue(SSLUtils.isCertificateSignedByThisCA(ca, ca));
        assertFalse(SSLUtils.isCertificateSignedByThisCA(ca, other));
        assertTrue(SSLUtils.isCRLIssuedByThisCA(crl("current.crl"), ca));
        assertFalse(SSLUtils.isCRLIssuedByThisCA(crl("current.crl"), other));
        assertFalse(SSLUtils.isCRLExpired(crl("current.crl")));
        assertTrue(SSLUtils.isCRLExpired(crl("expired.crl")));
    }

    @Test
    public void keepsOnlySupportedProtocols() throws Exception {
        SSLContext context = SSLContext.getDefault();
        // Unknown names such as TLSv9 are dropped, and a null array gives null.
        assertArrayEquals(new String[] {"TLSv1.2"},
                SSLUtils.filterSupportedProtocols(new String[] {"TLSv1.2", "TLSv9"}, context));
        assertNull(SSLUtils.filterSupportedProtocols((String[]) null, context));

        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        String[] defaults = socket.getEnabledProtocols();
        // An empty list changes nothing and returns false, leaving the socket's defaults.
        assertFalse(SSLUtils.setEnabledProtocols(socket, Collections.<String>emptyList()));
        assertArrayEquals(defaults, socket.getEnabledProtocols());
        // Unsupported names are dropped before enabling, and true reports that the list was
        // applied.
        assertTrue(SSLUtils.setEnabledProtocols(socket, Arrays.asList("TLSv9", "TLSv1.2")));
        assertArrayEquals(new String[] {"TLSv1.2"}, socket.getEnabledProtocols());
        socket.close();

        SSLServerSocket serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
        // Server sockets follow the same rule, here keeping only TLSv1.3.
        assertTrue(SSLUtils.setEnabledProtocols(serverSocket, Arrays.asList("TLSv1.3", "TLSv9")));
        assertArrayEquals(new String[] {"TLSv1.3"}, serverSocket.getEnabledProtocols());
        serverSocket.close();
    }
}
