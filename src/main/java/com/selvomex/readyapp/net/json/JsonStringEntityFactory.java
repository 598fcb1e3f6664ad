/*
 * Turns any object into a JSON request body with the supplied Gson, and when
 * AppConfig.allowManualEntry is set also writes that JSON text to a timestamped file in the app's
 * external files directory.
 */
package com.selvomex.readyapp.net.json;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.mapper.EntityConverter;
import com.selvomex.readyapp.util.AndroidUtils;

import app.util.AppLog;

import com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class JsonStringEntityFactory implements EntityConverter {

    @Override
    public HttpEntity toHttpEntity(Gson gson, Object data) {
        AppLog.logInfo("PlainStringEntityFactory", "Serializing object to JSON string - gson");
        String dataStr = gson.toJson(data);
        if (AppConfig.allowManualEntry) {
            String jsonFolderPath = App.getInstance().getExternalFilesDir(null).getAbsolutePath();
            String fileName = "DATA_" + System.currentTimeMillis() + "_OUT.json";

            AndroidUtils.writeTextFile(jsonFolderPath, fileName, dataStr);
        }
        AppLog.logInfo("PlainStringEntityFactory", "Finished serializing object to JSON string -  gson");
        StringEntity se = new StringEntity(dataStr, "UTF-8");
        // Replaces the text/plain type StringEntity derived from its charset argument; the body
        // stays UTF-8 bytes, but the header no longer names a charset.
        se.setContentType("application/json");

        return se;
    }

}
