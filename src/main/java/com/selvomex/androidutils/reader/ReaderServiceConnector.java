/*
 * Binds ReaderService with BIND_AUTO_CREATE and, once Android reports the connection, unwraps the
 * ReaderBinder to store its controller before calling the subclass's onServiceBound; on
 * disconnection the controller is cleared before onServiceUnbound. getService returns null until
 * bound.
 */
package com.selvomex.androidutils.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class ReaderServiceConnector {

    private ReaderServiceController service;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service to hand back a ReaderBinder; any other IBinder throws
            // ClassCastException.
            ReaderServiceConnector.this.service = ((ReaderBinder) service).getService();
            onServiceBound();
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
            onServiceUnbound();
        }
    };

    public void bindService(Context context) {
        Intent intent = new Intent(context, ReaderService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public ReaderServiceController getService() {
        return service;
    }

    protected abstract void onServiceBound();

    protected abstract void onServiceUnbound();

}
