/*
 * Binder that carries a ReaderServiceController; ReaderServiceConnector casts the bound IBinder to
 * it to obtain the controller.
 */
package com.selvomex.androidutils.reader;

import android.os.Binder;

public class ReaderBinder extends Binder {

    private ReaderServiceController service;

    public ReaderBinder(ReaderServiceController service) {
        this.service = service;
    }

    public ReaderServiceController getService() {
        return service;
    }
}
