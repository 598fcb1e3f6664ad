/*
 * Gzip-compresses raw bytes, and decompresses gzip data back into a UTF-8 string, using in-memory
 * streams.
 */
package app.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    public static byte[] compress(final byte[] data) throws IOException {
        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(data);
            // Closing finishes the gzip stream and writes its trailer, so toByteArray has to come
            // after it or the output is incomplete.
            gz.close();

            return bos.toByteArray();
        } catch(IOException ex) {
            AppLog.logVerbose("GzipUtil","GZIPCompress Error: " + ex.getMessage());
            throw ex;
        }
    }

    public static String decompress(final byte[] zipped) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(zipped);
        // Input that is not gzip data fails here with an IOException, before any reading.
        GZIPInputStream gis = new GZIPInputStream(bis);

        // The bytes are decoded as UTF-8 no matter how the data was encoded before compression.
        String charset = "UTF-8";

        BufferedReader br = new BufferedReader(new InputStreamReader(gis, charset));
        final StringBuilder outStr = new StringBuilder();
        char[] buffer = new char[1024];
        int count;
        // Read in blocks rather than lines, so line terminators are kept.
        while ((count=br.read(buffer)) != -1) {
            outStr.append(buffer, 0, count);
        }
        br.close();
        gis.close();
        bis.close();

        return outStr.toString();
    }
}
