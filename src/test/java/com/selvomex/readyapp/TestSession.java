package com.selvomex.readyapp;

import com.selvomex.readyapp.db.PersistenceManager;

/**
 * Logs in the way LoginFragment does once the code pad has a complete code (PersistenceManager2
 * unlocks the database key for the code, then LoginManager.onLogin), for tests that start at a
 * screen behind the home screen.
 */
public final class TestSession {

    private TestSession() {
    }

    public static PersistenceManager logIn(String code) throws Exception {
        StartSteps.newProcess();
        StartSteps.bindReaderService();
        App app = App.getInstance();
        if (!app.dataCache.hasKey(code)) throw new AssertionError("code refused");
        app.dataCache.setInt("login_retries_left", 4);
        app.securityHelper.onLogin();
        return app.dataCache;
    }

    /** Data written straight to the database: the meter cache reloads it, as at the end of a sync. */
    public static void dataSynced() {
        App.getInstance().orderProcessor.reset();
    }
}
