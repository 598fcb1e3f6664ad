/*
 * Holds an enabled flag and a label for a row of three actions. It relays each of three click
 * handlers to the matching callback on a weakly held ActionListener. Each handler ignores its view
 * argument and does nothing once the listener is gone.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.view.View;

import androidx.lifecycle.ViewModel;

import java.lang.ref.WeakReference;

public class ActionViewModel extends ViewModel {

    /**
     * Each instance forwards clicks to the listener passed to its own constructor. Each
     * click handler does nothing once that listener has been collected.
     */
    private WeakReference<ActionListener> listenerRef = new WeakReference<>(null);

    /**
     * Plain public fields set by the constructor; changing them later notifies nobody, since this
     * class is not an observable.
     */
    public boolean enabled;
    public String label;

    public ActionViewModel(ActionListener listener, boolean enabled, String label) {
        listenerRef = new WeakReference<>(listener);
        this.enabled = enabled;
        this.label = label;
    }

    public void onFirstClicked(View view) {
        if (listenerRef.get() != null) {
            listenerRef.get().onFirstAction();
        }
    }

    public void onSecondClicked(View view) {
        if (listenerRef.get() != null) {
            listenerRef.get().onSecondAction();
        }
    }

    public void onThirdClicked(View view) {
        if (listenerRef.get() != null) {
            listenerRef.get().onThirdAction();
        }
    }

    public interface ActionListener {
        void onFirstAction();

        void onThirdAction();

        void onSecondAction();
    }
}
