/*
 * Keeps its own copy of the entries and renders each one through a single bind helper. The closed
 * spinner uses the platform's simple spinner layout and the open list uses the drop-down layout.
 * setItems copies the given list into the internal one, so later changes to the caller's list do
 * not show until setItems is called again.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter over a list of SpinnerItems, each shown as its value.
 */
public class MtuSpinnerAdapter extends SpinnerItemAdapter {
    private final LayoutInflater inflater;
    private final List<SpinnerItem> items = new ArrayList<>();

    public MtuSpinnerAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the entries; null clears them.
     */
    public void setItems(List<? extends SpinnerItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // Without this call the spinner keeps showing the old entries and the old count.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SpinnerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        // Both platform layouts contain android.R.id.text1, which bind fills; a null entry shows
        // as empty text.
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        SpinnerItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item != null ? item.getValue() : "");
        return view;
    }
}
