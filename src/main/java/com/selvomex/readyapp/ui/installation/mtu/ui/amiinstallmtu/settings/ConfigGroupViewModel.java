/*
 * Holds fixed display values for one configuration-group row and relays edit and delete clicks to
 * a weakly held listener. A click does nothing once the listener is gone.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.view.View;

import androidx.lifecycle.ViewModel;

import com.selvomex.readyapp.model.DeviceData;

import java.lang.ref.WeakReference;

public class ConfigGroupViewModel extends ViewModel {

    /**
     * Each instance forwards edit and delete clicks to the listener passed to its own
     * constructor.
     */
    private WeakReference<ConfigGroupListener> listenerRef = new WeakReference<>(null);

    public boolean selected;
    public String title;
    public String countLabel;
    public int visibility;

    public ConfigGroupViewModel(ConfigGroupListener listener, boolean selected, String title, DeviceData deviceData) {
        listenerRef = new WeakReference<>(listener);
        this.selected = selected;
        this.title = title;
        // Shows the collector count in parentheses, e.g. three collectors give "(3)"; a null
        // deviceData gives "(0)".
        this.countLabel = deviceData != null ? "(" + deviceData.collectors.size() + ")" : "(0)";
        // A selected group hides whatever is bound to this value, and an unselected group shows
        // it.
        this.visibility = selected ? View.GONE : View.VISIBLE;
    }

    public void onEditClicked(View view) {
        if (listenerRef.get() != null) {
            listenerRef.get().onEditRequested();
        }
    }

    public void onDeleteClicked(View view) {
        if (listenerRef.get() != null) {
            listenerRef.get().onDeleteRequested();
        }
    }

    public interface ConfigGroupListener {
        void onEditRequested();

        void onDeleteRequested();
    }
}
