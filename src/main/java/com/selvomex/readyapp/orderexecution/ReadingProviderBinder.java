/*
 * Assigns the three package-private collaborators of StandardReadingProvider from outside it. Each
 * must be set before the provider's methods that call through it run, because those calls have no
 * null check.
 */
package com.selvomex.readyapp.orderexecution;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.security.LoginManager;

public final class ReadingProviderBinder {

    public static void setReader(StandardReadingProvider provider, ReaderManager value) {
        provider.reader = value;
    }

    public static void setKeyProvider(StandardReadingProvider provider, MeterRepository value) {
        provider.keyProvider = value;
    }

    public static void setLicense(StandardReadingProvider provider, LoginManager value) {
        provider.license = value;
    }

}
