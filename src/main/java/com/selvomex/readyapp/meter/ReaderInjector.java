/*
 * Assigns an AmiStateChecker's reader and connection fields directly, outside its constructor
 * injection. Each call replaces the value set earlier.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.connection.KmpConnection;

public final class ReaderInjector {
    public static void setReader(AmiStateChecker injectee, ReaderManager reader) {
        injectee.reader = reader;
    }

    public static void setConnection(AmiStateChecker injectee, KmpConnection connection) {
        injectee.connection = connection;
    }
}
