/*
 * Pins TLS server certificates by SHA-1 fingerprint: the constructor parses a comma-separated list
 * once into allowedFingerprints, and checkServerTrusted hashes the leaf certificate and accepts it
 * only if the hex digest is in that list. A null fingerprint string leaves the list null, which
 * makes every server check fail.
 */
package com.selvomex.readyapp.mapper;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

import meter.base.ByteStringDecoder;

public class FingerprintTrustManager implements X509TrustManager {
    private static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[ 0 ];


    /**
     * Null only when the constructor received null; otherwise a fixed-size list from
     * Arrays.asList.
     */
    private List<String> allowedFingerprints = null;


    public FingerprintTrustManager(final String fingerprints) {
        allowedFingerprints = FingerprintTrustManager.parseFingerprints(fingerprints);
    }

    /**
     * Parse the specified fingerprints (comma separated hexadecimal string) into a list of upper-case fingerprints.
     *
     * @param fingerprints The fingerprints.
     * @return The list of upper-case fingerprints.
     */
    private static List<String> parseFingerprints(String fingerprints) {
        List<String> ret = null;
        if (fingerprints != null) {
            // Example: "ab:cd, ,ef" is upper-cased, stripped of everything but hex digits and
            // commas to "ABCD,,EF", collapsed to "ABCD,EF" and split into [ABCD, EF]; a leading
            // comma would leave an empty first entry.
            ret = Arrays.asList(fingerprints.toUpperCase(Locale.US)
                    .replaceAll("[^0-9A-F,]", "")
                    .replaceAll(",+", ",").split(","));
        }
        return ret;
    }

    /**
     * Compare-match the specified fingerprint to the list of known allowed fingerprints.
     *
     * @param fingerprint An upper-case fingerprint, without separation.
     * @return <code>true</code> if a match was found, <code>false</code> otherwise.
     */
    public boolean isAllowed(String fingerprint) {
        if (allowedFingerprints == null) {
            return false;
        }
        // Exact, case-sensitive lookup, so computeFingerprint's hex text must use the same
        // upper-case, unseparated form the parser produces.
        return allowedFingerprints.contains(fingerprint);
    }


    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (allowedFingerprints == null) {
            throw new CertificateException("Certificate key not not defined.");
        }

        try {
            // Only chain[0] is hashed; an empty chain throws ArrayIndexOutOfBoundsException
            // instead of CertificateException.
            X509Certificate sslCert = chain[ 0 ];
            String fingerprint = computeFingerprint(sslCert);
            if (!isAllowed(fingerprint)) {
                String subjectName = "null";
                if (sslCert.getSubjectDN() != null) {
                    subjectName = sslCert.getSubjectDN().getName();
                }
                throw new CertificateException("Certificate key " +
                        "[" + fingerprint + "](" + subjectName + ") " +
                        "does not match expected value(s): " + TextUtils.join(",", allowedFingerprints));
            }
        } catch (NoSuchAlgorithmException e) {
            // CertificateEncodingException from computeFingerprint is itself a
            // CertificateException and passes through unchanged; only a missing SHA-1 algorithm
            // lands here.
            throw new CertificateException("Unable to check self-signed cert, unknown algorithm. " + e.toString());
        }
    }


    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Not handled
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return NO_CERTIFICATES;
    }

    private static String computeFingerprint(X509Certificate cert)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        String ret;

        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // getEncoded supplies the certificate's DER bytes, so the 20-byte digest covers the whole
        // certificate, not just its key.
        sha1.update(cert.getEncoded());
        byte[] digest = sha1.digest();

        ret = ByteStringDecoder.toHexString(digest);

        return ret;
    }
}
