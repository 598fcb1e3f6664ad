package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the configuration spinner: the stored configurations, followed by the one unsaved
 * configuration being edited (if it is not one of them). It remembers the selected entry.
 */
public class MtuConfigurationPresenter extends MtuSpinnerAdapter {
    private final List<MtuConfiguration> configurations = new ArrayList<>();
    private MtuConfiguration unsaved;
    private MtuConfiguration selected;

    public MtuConfigurationPresenter(Context context) {
        super(context);
    }

    /**
     * Replaces the stored configurations; null clears them. The unsaved entry stays unless the
     * new list holds an equal one.
     */
    public void setConfigurations(List<MtuConfiguration> list) {
        configurations.clear();
        if (list != null) {
            configurations.addAll(list);
        }
        if (unsaved != null && configurations.contains(unsaved)) {
            unsaved = null;
        }
        refresh();
    }

    /**
     * Adds the configuration as the unsaved entry (replacing the previous one) and selects it.
     */
    public MtuConfiguration addConfiguration(MtuConfiguration configuration) {
        MtuConfiguration existing = resolveConfiguration(configuration);
        if (existing == null) {
            unsaved = configuration;
            existing = configuration;
        }
        selected = existing;
        refresh();
        return existing;
    }

    /**
     * Selects the listed entry equal to the configuration, or adds it when none is equal, and
     * returns the entry now selected.
     */
    public MtuConfiguration selectConfiguration(MtuConfiguration configuration) {
        if (configuration == null) {
            return selected;
        }
        return addConfiguration(configuration);
    }

    /**
     * The listed entry equal to the configuration, or null.
     */
    public MtuConfiguration resolveConfiguration(MtuConfiguration configuration) {
        if (configuration == null) {
            return null;
        }
        for (int i = 0; i < getCount(); i++) {
            if (configuration.equals(getItem(i))) {
                return getItem(i);
            }
        }
        return null;
    }

    @Override
    public MtuConfiguration getItem(int position) {
        return (MtuConfiguration) super.getItem(position);
    }

    private void refresh() {
        List<MtuConfiguration> items = new ArrayList<>(configurations);
        if (unsaved != null && !items.contains(unsaved)) {
            items.add(unsaved);
        }
        setItems(items);
    }
}
