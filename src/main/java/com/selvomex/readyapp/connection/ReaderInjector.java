/*
 * Sets a KmpCommunicationManager's converter field to the given ReaderManager in one static call.
 */
package com.selvomex.readyapp.connection;

import com.selvomex.androidutils.reader.ReaderManager;

public final class ReaderInjector {

    public static void setReader(KmpCommunicationManager connection, ReaderManager reader) {
        connection.converter = reader;
    }
}
