/*
 * Opens assets and files in the app's private files directory and installs resources sent by a
 * server. openAsset, openInput and openOutput log and return null instead of throwing when a
 * stream cannot be opened. storeResource keeps an existing file whose SHA-256 matches the given
 * hash; otherwise it Base64-decodes and inflates the data, writes it, and verifies the hash again,
 * deleting the file on mismatch.
 */
package com.selvomex.readyapp.meter;

import android.content.res.AssetManager;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.error.ApiStatusException;
import com.selvomex.readyapp.util.Decompressor;
import com.selvomex.readyapp.util.FileUtils;

import android.util.Base64;

import app.util.AppLog;
import app.util.DigestHelper;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileResourceUtil {

    /**
     * Failure to open the asset is logged and yields null.
     */
    public static InputStream openAsset(String fileName) {
        AssetManager am = App.getInstance().getAssets();
        InputStream is = null;
        try {
            is = am.open(fileName);
        } catch (IOException e) {
            AppLog.logError("FileResourceUtil", "Failed to get asset", e);
        }
        return is;
    }

    public static OutputStream openOutput(String fileName) {
        return openOutputStream(getFile(fileName));
    }

    public static InputStream openInput(String fileName) {
        return openInputStream(getFile(fileName));
    }

    /**
     * Names resolve under the app's files directory, so openInput, openOutput and
     * unpackAndStoreFile all act on the same location.
     */
    private static File getFile(String fileName) {
        return new File(App.getInstance().getFilesDir(), fileName);
    }

    /**
     * Returns null when the file is missing or unreadable rather than throwing.
     */
    protected static InputStream openInputStream(File f) {
        if (f.exists() && f.canRead()) {
            try {
                return new FileInputStream(f);
            } catch (FileNotFoundException e) {
            }
        }
        return null;
    }

    /**
     * An existing readable file is opened for overwrite, dropping its old contents; otherwise the
     * file is created first, and every failure path logs and returns null.
     */
    protected static OutputStream openOutputStream(File f) {
        if (f.exists() && f.canRead()) {
            try {
                return new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                AppLog.logError("FileResourceUtil", "Failed to create output stream", e);
            }
        } else {
            try {
                // An existing but unreadable file also ends up here, where createNewFile returns
                // false and the result is null.
                if (f.createNewFile()) {
                    return new FileOutputStream(f);
                } else {
                    AppLog.logVerbose("FileResourceUtil", "Failed to create file: " + f.getName());
                }
            } catch (FileNotFoundException e) {
                AppLog.logError("FileResourceUtil", "Failed to create output stream", e);
            } catch (IOException e) {
                AppLog.logError("FileResourceUtil", "Failed to create file: " + f.getName(), e);
            }
        }
        return null;
    }

    /**
     * Hands an asset stream and a files-directory output stream to FileUtils.copyStream.
     */
    public static void unpackAndStore(String assetName, String targetName) throws IOException {
        FileUtils.copyStream(openAsset(assetName), openOutput(targetName));
    }

    public static void unpackAndStoreFile(String base64Deflated, String hash, String filename) throws ApiStatusException {
        AppLog.logDebug("FileResourceUtil", "Unpack and store: " + filename);
        File target = getFile(filename);
        storeResource(base64Deflated, hash, target);
    }

    @SneakyThrows
    protected static void storeResource(String base64Deflated, String hash, File target) throws ApiStatusException {
        // A matching hash skips all work, so repeated calls with the same data only rehash the
        // stored file.
        if (target.exists() && DigestHelper.verifySha256(hash, target)) {
            AppLog.logDebug("FileResourceUtil", "Local resource matches provided server resource");
        } else {
            AppLog.logInfo("FileResourceUtil", "No valid resource exists in file system, attempting to handle data received from server: len=" + base64Deflated.length() + " hash=" + hash);
            if (target.exists()) {
                AppLog.logInfo("FileResourceUtil", "Removing existing resource");
                target.delete();
            }

            FileOutputStream fos = null;
            try {
                // The payload is Base64 text of deflated data: decoded, inflated, then written in
                // one piece.
                byte[] unpacked = Decompressor.inflate(Base64.decode(base64Deflated, Base64.DEFAULT));
                fos = new FileOutputStream(target);
                fos.write(unpacked);

                AppLog.logInfo("FileResourceUtil", String.format(Locale.getDefault(), "Wrote %d bytes to resource", unpacked.length));
            } catch (IOException e) {
                AppLog.logErrorWithThrowable("FileResourceUtil", "Error decompressing and storing file: " + e, e);
                throw new ApiStatusException("Unable to decompress and store resource data.");
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
            // The written file is hashed again; a mismatch deletes it so the next call starts over
            // instead of keeping a bad copy.
            if (!DigestHelper.verifySha256(hash, target)) {
                target.delete();
                AppLog.logVerbose("FileResourceUtil", "Invalid hash for resource: " + target);
                throw new ApiStatusException("Invalid resource in file system - hash mismatch");
            }
            AppLog.logDebug("FileResourceUtil", "Wrote and validated resource: " + target);
        }
    }
}
