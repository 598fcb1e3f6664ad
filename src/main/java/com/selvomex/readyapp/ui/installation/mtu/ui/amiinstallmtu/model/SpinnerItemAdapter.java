package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model;

import android.widget.BaseAdapter;

/**
 * Adapter whose entries are SpinnerItems, so selection listeners can read them without knowing
 * the concrete adapter.
 */
public abstract class SpinnerItemAdapter extends BaseAdapter {

    @Override
    public abstract SpinnerItem getItem(int position);
}
