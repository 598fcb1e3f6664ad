/*
 * Loads a JSON register selection table from a stream and answers white-list and default-selection
 * queries by meter type, returning empty arrays when no table is loaded or the table gives null.
 * load must run before the queries return real data; a null stream clears the table, and a failed
 * read keeps whatever table was loaded before. The table field is the only state that load and the
 * two getters share.
 */
package com.selvomex.readyapp.loggermanager.registertable;

import app.util.AppLog;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.selvomex.readyapp.MeterType;
import kmp.message.RegisterId;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A register table factory, which loads the logger register table.
 */
public final class RegisterTableFactory implements RegisterTableSource {

    /**
     * Logger register table, or null if none is loaded.
     */
    private RegisterSelectionTable registerTable;

    public static final class Companion
    {
        private Companion() {
        }
    }
    static { new Companion(); }

    @Override
    public final void load(InputStream inStr) {
        if (inStr == null) {
            this.registerTable = null;
            AppLog.logDebug("LoggerRegisterTableFactory", "Logger register table cleared");
        } else {
            try {
                String jsonTable;
                // The UTF-8 text is read whole, and try-with-resources closes the reader and with
                // it the caller's stream.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inStr, Charsets.UTF_8), 8192)) {
                    jsonTable = TextStreamsKt.readText(reader);
                }

                GsonBuilder gsonBuilder = new GsonBuilder();
                // With UPPER_CAMEL_CASE, JSON keys are matched to fields with a capitalised first
                // letter, so a field named foo reads the key Foo.
                gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
                // Only IOException is caught here, so Gson parse errors, which are unchecked,
                // reach the caller and leave the old table in place.
                this.registerTable = gsonBuilder.create().fromJson(jsonTable, LoggerRegisterTable.class);
                AppLog.logDebug("LoggerRegisterTableFactory", "Logger register table created");
            } catch (IOException e) {
                AppLog.logErrorWithThrowable("LoggerRegisterTableFactory", "Failed to read register table!", e);
            }
        }

    }

    @Override
    public RegisterId[] getDefaultSelectedRegisters(MeterType consumptionType) {
        // The field is read into a local once, so the null check and the call see the same table
        // even if load replaces it in between.
        RegisterSelectionTable table = this.registerTable;
        if (table != null) {
            RegisterId[] registerIds = table.getDefaultSelectedRegisters(consumptionType);
            if (registerIds != null) {
                return registerIds;
            }
        }

        // A fresh empty array instead of null, so callers can iterate without a null check.
        return new RegisterId[0];
    }

    @Override
    public RegisterId[] getWhiteListRegisters(MeterType consumptionType) {
        RegisterSelectionTable table = this.registerTable;
        if (table != null) {
            RegisterId[] registerIds = table.getWhiteListRegisters(consumptionType);
            if (registerIds != null) {
                return registerIds;
            }
        }

        return new RegisterId[0];
    }

    public RegisterTableFactory() {
    }
}
