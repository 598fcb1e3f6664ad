/*
 * Serializes PcSettings to developer/qrdata_test.bin under the app-specific external files
 * directory, creating the folder first so the file has somewhere to go.
 */
package com.selvomex.readyapp.util;

import android.content.Context;

import com.selvomex.readyapp.sync.PcSettings;

import app.util.ObjectSerializer;

import java.io.File;

public class DebugExport {

    public static void exportSettingsForTest(Context ctx, PcSettings settings) {
        File outFile = new File(ctx.getExternalFilesDir(null), "developer");
        outFile.mkdirs();
        outFile = new File(outFile, "qrdata_test.bin");
        ObjectSerializer.serialize(settings, outFile.getAbsolutePath());
    }
}
