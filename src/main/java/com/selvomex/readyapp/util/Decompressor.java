/*
 * Inflates a zlib-wrapped DEFLATE byte array into a new byte array in one call. The whole input
 * goes to an Inflater up front, and output is drained through a 1 KB buffer until the stream
 * reports it is finished.
 */
package com.selvomex.readyapp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;

public class Decompressor {
    public static byte[] inflate(byte[] data) throws IOException {
        // The initial capacity is the compressed length, and the stream grows as the inflated
        // output exceeds it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            byte[] decompressedDataBuffer = new byte[1024];
            while (!inflater.finished()) {
                int read = inflater.inflate(decompressedDataBuffer);
                // stop on truncated input instead of looping forever
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Incomplete compressed data");
                }
                baos.write(decompressedDataBuffer, 0, read);
            }
        } catch (Exception e) {
            // Every failure, including DataFormatException from corrupt data and the truncation
            // IOException above, is rethrown as one IOException that keeps the cause.
            throw new IOException("Error decompressing bytes: "+e, e);
        } finally {
            // The finally block runs on both paths, and end() frees the Inflater's native memory
            // straight away.
            baos.close();
            inflater.end();
        }
        return baos.toByteArray();
    }
}
