/*
 * A ResultReceiver that passes every result code and bundle to one listener before the base
 * handling. The Handler given to the constructor decides which thread onReceiveResult runs on.
 * Results arriving before setListener are dropped.
 */
package com.selvomex.readyapp.installation.mtu;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class MtuResultReceiver extends ResultReceiver {

    public MtuResultReceiver(Handler handler) {
        super(handler);
    }

    private ResultListener listener;

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

    public void setListener(ResultListener resultListener) {
        // Null is rejected, so once set the listener can be replaced but never cleared.
        if (resultListener == null) throw new IllegalArgumentException("receiver must not be null");
        listener = resultListener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Read once into a local, so the null check and the call see the same listener even if
        // setListener runs in between.
        ResultListener resultListener = listener;
        if (resultListener != null) resultListener.onResult(resultCode, resultData);
        super.onReceiveResult(resultCode, resultData);
    }

}
