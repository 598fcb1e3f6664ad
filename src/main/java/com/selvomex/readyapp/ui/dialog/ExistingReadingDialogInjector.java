package com.selvomex.readyapp.ui.dialog;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

public final class ExistingReadingDialogInjector {
    /**
     * Sets the package-private readingSession from outside the class; a null value is tolerated by
     * the dialog.
     */
    public static void injectSession(ExistingReadingDialog target, OrderExecutionManager value) {
        target.readingSession = value;
    }
}
