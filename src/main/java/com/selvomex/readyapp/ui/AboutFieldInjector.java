/*
 * Static setter that stores a ReaderManager in an AboutFragment's readerManager field.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;

public final class AboutFieldInjector {

    public static void injectReader(AboutFragment activity, ReaderManager readerManager) {
        activity.readerManager = readerManager;
    }
}
