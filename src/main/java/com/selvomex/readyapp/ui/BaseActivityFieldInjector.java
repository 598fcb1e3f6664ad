/*
 * Static setters that fill BaseActivity's protected securityManager and readerManager fields. Its
 * lifecycle callbacks dereference both, so set them before those callbacks run.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.security.LoginManager;

public final class BaseActivityFieldInjector {

    public static void injectSecurityManager(BaseActivity activity, LoginManager securityManager) {
        activity.securityManager = securityManager;
    }

    public static void injectReaderManager(BaseActivity activity, ReaderManager readerManager) {
        activity.readerManager = readerManager;
    }
}
