package com.selvomex.readyapp.ui.dialog;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

public final class ReadingStoppedDialogInjector {
    /**
     * Sets the package-private orderExecutionManager from outside the class; a null value is tolerated by
     * the dialog.
     */
    public static void injectOrderExecutionManager(ReadingStoppedDialog target, OrderExecutionManager value) {
        target.orderExecutionManager = value;
    }
}
