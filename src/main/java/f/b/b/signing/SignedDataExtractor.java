package f.b.b.signing;

import com.selvomex.readyapp.error.ProtocolException;

/**
 * Two ways to get the same signed content. Callers choose whether the signer and certificate
 * checks must pass first.
 */
public interface SignedDataExtractor {

    /**
     * Extract the data from a PKCS7 formatted file, without any form of validation.
     *
     * This method should be used carefully.  The signature should be validated *before* using any values from the extracted data.
     * @param value - the data to be extracted from
     * @return - the extracted data
     * @throws ProtocolException - on error reading the data
     */
    byte[] extract(byte[] value) throws ProtocolException;

    /**
     * Extract the data from a PKCS7 file, ensuring the certificates match and the signature on the data can be validated.
     *
     * @param value - the data to be extracted from
     * @return - the extracted data
     * @throws ProtocolException - on error reading the data
     */
    byte[] extractVerified(byte[] value) throws ProtocolException;
}
