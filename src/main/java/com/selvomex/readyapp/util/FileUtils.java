package com.selvomex.readyapp.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import app.util.AppLog;

import com.selvomex.readyapp.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * content URIs take the extension from the resolver's MIME type; other URIs take it from the
     * path. The URI must have a scheme. The result can be null when no mapping exists.
     */
    public static String getFileExtension(Uri uri) {
        String fileExtension;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cR = App.getInstance().getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            fileExtension = mime.getExtensionFromMimeType(cR.getType(uri));
        } else {
            File file = new File(uri.getPath());
            fileExtension = MimeTypeMap.getFileExtensionFromUrl(android.net.Uri.fromFile(file).toString());
        }

        return fileExtension;
    }

    /**
     * Copies until read returns 0 or less, then closes both streams whether or not copying failed.
     * A failure to close the destination is thrown. Callers must not use either stream afterwards.
     */
    public static void copyStream(InputStream inputStream, OutputStream destinationStream) throws IOException {
        try {
            final int BUFFER_SIZE = 1024;
            byte[] bytes = new byte[BUFFER_SIZE];
            int byteCount;
            while ((byteCount = inputStream.read(bytes)) > 0) {
                destinationStream.write(bytes, 0, byteCount);
            }
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                AppLog.logErrorWithThrowable("FileUtils", "Failed to close stream", e);
            }
            // Closing flushes the copy, so its failure reaches the caller.
            destinationStream.close();
        }
    }
}
