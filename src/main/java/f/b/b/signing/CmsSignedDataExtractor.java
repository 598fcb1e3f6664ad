/*
 * Pulls the content out of CMS signed data, either as is or after checking who signed it. The
 * constructor loads the trusted certificates and accepted issuer thumbprints once. Both extract
 * and extractVerified go through extractData, which parses the message. In verified mode it takes
 * the first signer and builds a PKIX path from its certificate to a trusted one, using the
 * certificates carried in the message. It checks the signature with the path's first certificate,
 * then requires the signer's issuer certificate in the message to have an accepted SHA-1
 * thumbprint.
 */
package f.b.b.signing;

import meter.base.ByteStringDecoder;
import com.selvomex.readyapp.error.LengthException;
import com.selvomex.readyapp.error.ProtocolException;
import com.selvomex.readyapp.error.RangeException;
import com.selvomex.readyapp.error.WrappedProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStoreBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessable;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerId;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.Selector;
import org.spongycastle.util.Store;

public class CmsSignedDataExtractor implements SignedDataExtractor {

    // Holds approved certificates
    private List<X509Certificate> certificates;
    /**
     * Accepted issuer thumbprints as uppercase hex with separators removed; an issuer passes only
     * if its thumbprint string is an exact element, so an empty list rejects every issuer.
     */
    private List<String> thumbprints;

    // Constructor takes the trusted certificates and the accepted issuer thumbprints.
    public CmsSignedDataExtractor(InputStream certificateChain, String[] thumbprints)  {
        // A certificate stream that cannot be parsed is rethrown unchecked, so it fails at
        // construction rather than at first use.
        try {
            this.certificates = readCertificates(certificateChain);
            this.thumbprints = normalizeThumbprints(thumbprints);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public byte[] extract(byte[] value) throws ProtocolException {
        // Skips every signature and certificate check, but a message without any signer is still
        // rejected.
        return extractData(value, false);
    }

    @Override
    public byte[] extractVerified(byte[] value) throws ProtocolException {
        return extractData(value, true);
    }

    /**
     * SHA-1 over the certificate's DER encoding, hex encoded; for the thumbprint lookup to
     * succeed, this hex must use the same uppercase digits that normalizeThumbprints produces.
     */
    protected static String thumbprint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(certificate.getEncoded());
        byte[] thumbprint = md.digest();
        return ByteStringDecoder.toHex(thumbprint);
    }

    private byte[] extractData(byte[] value, boolean verifySignature) throws ProtocolException {
        try {
            // Malformed input raises CMSException, which is rewrapped as ProtocolException at the
            // end.
            CMSSignedData signedData = new CMSSignedData(value);
            Store<X509CertificateHolder> certStore = signedData.getCertificates();

            SignerInformation singleSigner;
            Iterator<SignerInformation> signers = signedData.getSignerInfos().getSigners().iterator();

            if (!signers.hasNext())
                throw new ProtocolException("Error extracting data from PKCS7 file: no signers found");

            if (verifySignature) {
                // Only the first signer is verified; any further signers are neither checked nor
                // rejected.
                singleSigner = signers.next();

                //Constructs and attempts to build a path for the given parameters
                PKIXCertPathBuilderResult cpbr;
                try {
                    // Any failure to reach a trusted certificate is wrapped here, including having
                    // no trusted certificates at all, since PKIX parameters reject an empty anchor
                    // set.
                    cpbr = buildCertPath(singleSigner.getSID(), certStore);
                } catch (IOException | GeneralSecurityException e) {
                    throw new WrappedProtocolException("Unable to validate certificate chain: " + e, e);
                }

                // Get the signing cert, validate the signature.
                CertPath certPath = cpbr.getCertPath();
                // A built PKIX path starts at the target certificate, which the selector pinned to
                // the signer's issuer and serial number, and does not include the trust anchor.
                X509Certificate signingCert = (X509Certificate)certPath.getCertificates().get(0);
                // The verifier uses that certificate's public key through the provider registered
                // as SC; a false result rejects the message.
                if (!singleSigner.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(signingCert)))
                    throw new RangeException("Unable to validate signature");


                // Ensure that the signing certificate is issued from a valid certificate
                X500Name signingCertIssuerDn = singleSigner.getSID().getIssuer();
                // Searches the certificates carried in the message for ones whose subject equals
                // the signer's issuer name, which finds the issuing certificate itself.
                Collection matches = certStore.getMatches(new IssuerSelector(signingCertIssuerDn));

                // If there is an issue with the issuer DN, or number of certs matching the issuer
                if (matches.size() != 1) {
                    throw new ProtocolException("Signing certificate issuer's certificate not found in file");
                }

                try {
                    X509CertificateHolder certHolder = (X509CertificateHolder) ((ArrayList) matches).get(0);
                    X509Certificate issuingCertificate = new JcaX509CertificateConverter().getCertificate(certHolder);
                    String actualTrust = thumbprint(issuingCertificate);
                    if (!thumbprints.contains(actualTrust)) {
                        throw new LengthException("Issuer thumbprint [" + actualTrust + "](" + issuingCertificate.getSubjectDN() + ") does not match expected value(s): " + String.join(",", thumbprints));
                    }

                } catch (CertificateException | NoSuchAlgorithmException e) {
                    throw new ProtocolException("Exception occurred when extracting issuer certificate thumbprint: " + e, e);
                }
            }

            // The content comes from signedData in both modes; verification only decides whether
            // this point is reached.
            CMSProcessable cmsProcessable = signedData.getSignedContent();
            return (byte[]) cmsProcessable.getContent();
        } catch (OperatorCreationException | CMSException e) {
            throw new ProtocolException("Exception occurred when extracting data from PKCS7 file", e);
        }
    }

    /**
     * Reads every certificate in the stream through the X.509 CertificateFactory; a null stream
     * yields an empty list, which later makes every verified extraction fail while building the
     * path.
     */
    protected static List<X509Certificate> readCertificates(InputStream pemEncodedCerts) throws CertificateException {
        if (pemEncodedCerts == null) {
            // No certificates given: no trust anchors
            return new ArrayList<>();
        }

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Collection<X509Certificate> certs = (Collection<X509Certificate>) cf.generateCertificates(pemEncodedCerts);


        return new ArrayList<>(certs);
    }

    protected static List<String> normalizeThumbprints(String[] thumbprints) {
        List<String> result = new ArrayList<>();
        if (thumbprints == null) {
            return result;
        }

        for (String t : thumbprints) {
            // Upper-cases and drops every non-hex character, so "ab:cd ef" becomes ABCDEF; entries
            // left empty are skipped.
            String buffer = t.toUpperCase().replaceAll("[^0-9A-F]", "");
            if (buffer.length() > 0)
                result.add(buffer);
        }

        return result;
    }


    //This method builds the certPath using the SignerID and the CertStore containing the signer's certificate. It includes all certs found in the message, and all approved issuing certificates.
    private PKIXCertPathBuilderResult buildCertPath(SignerId signerID, Store certStore) throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CRLException, CertPathBuilderException, CertificateException, GeneralSecurityException {

        // The message's certificates become a JCA CertStore so the PKIX builder can use them as
        // intermediates.
        CertStore jcaCertStore = new JcaCertStoreBuilder().setProvider("SC").addCertificates(certStore).build();
        CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX", "SC");
        // The target certificate is chosen by issuer name and serial number, the same pair a CMS
        // signer identifier carries.
        X509CertSelector endSelector = new X509CertSelector();

        //Set criteria on the selector so certs are selected matching the signer ID
        endSelector.setIssuer(signerID.getIssuer().getEncoded());
        endSelector.setSerialNumber(signerID.getSerialNumber());

        Set<TrustAnchor> trustAnchors = new HashSet<>(); //set for use in TrustedParameters
        for (X509Certificate cert: certificates) {
            // Each configured certificate becomes a trust anchor with no name constraints.
            trustAnchors.add(new TrustAnchor(cert, null)); // hold the trusted public key and any name constraints for constructing valid certs
        }

        //building the intermediate certificates
        PKIXBuilderParameters buildParams = new PKIXBuilderParameters(trustAnchors, endSelector);
        buildParams.addCertStore(jcaCertStore); //certs in message
        // No revocation data is consulted, so a path is judged without checking whether any
        // certificate was revoked.
        buildParams.setRevocationEnabled(false); //no revocation checking

        // Throws CertPathBuilderException when no path from the target to an anchor can be found.
        return (PKIXCertPathBuilderResult) certPathBuilder.build(buildParams);
    }


    /**
     * Matches certificate holders whose subject equals the given name; clone returns a new
     * selector with the same name, as the Selector contract requires.
     */
    private static class IssuerSelector implements Selector<X509CertificateHolder> {
        X500Name issuer;
        public IssuerSelector(X500Name issuer) {this.issuer = issuer;}
        @Override
        public boolean match(X509CertificateHolder x509CertificateHolder) {
            return this.issuer.equals(x509CertificateHolder.getSubject());
        }
        @Override
        public Object clone() { return new IssuerSelector(this.issuer);}
    }

}
