/*
 * Computes a file's SHA-256 digest in 8 KB chunks, turns it into text with ByteStringDecoder and
 * compares that text to an expected value. verifySha256 returns false, rather than throwing, for
 * missing input or a failure to set up the digest. A read error during hashing still surfaces as a
 * RuntimeException.
 */
package app.util;

import meter.base.ByteStringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestHelper {

    public static boolean verifySha256(final String shaString, final File file ){

        if ( shaString == null || shaString.isEmpty() || file == null){
            AppLog.logVerbose("DigestHelper", "SHA256 string empty or file null");
            return false;
        }

        String calculatedDigest = computeSha256(file);

        if ( calculatedDigest == null ){
            AppLog.logVerbose("DigestHelper", "calculatedDigest null");
            return false;
        }

        AppLog.logInfo("DigestHelper", "Calculated digest: " + calculatedDigest );
        AppLog.logInfo("DigestHelper", "Provided digest: " + shaString );

        // The comparison ignores case, so upper-case and lower-case digest text both match.
        return calculatedDigest.equalsIgnoreCase( shaString );
    }

    public static String computeSha256(final File file){
        MessageDigest digest = null;
        FileInputStream fis = null;

        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException ex) {
            AppLog.logError("DigestHelper", "Exception while getting digest", ex);
            // Returning null here makes verifySha256 report false.
            return null;
        }

        try {
            fis = new FileInputStream(file);
        } catch (final FileNotFoundException ex) {
            AppLog.logError("DigestHelper", "Exception while getting FileInputStream", ex);
            return null;
        }

        final byte[] buffer = new byte[8192];
        int read = 0;
        try {
            // read returns -1 at end of file, which ends the loop; each chunk updates the digest
            // in place.
            while ((read = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            final byte[] shaSum = digest.digest();
            return ByteStringDecoder.bytesToString(shaSum);

        } catch (final IOException ex) {
            // Read failures are wrapped unchecked, unlike the null returns above; the finally
            // block still closes the stream.
            throw new RuntimeException("Unable to process file for SHA256", ex);
        } finally {
            try {
                fis.close();
            } catch (final IOException ex) {
                AppLog.logError("DigestHelper", "Exception on closing SHA256 input stream", ex);
            }
        }
    }
}
