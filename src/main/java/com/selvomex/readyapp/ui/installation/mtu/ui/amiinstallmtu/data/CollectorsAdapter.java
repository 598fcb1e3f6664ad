/*
 * Backs a list of CollectorData rows. The constructor orders the given list once. getView then
 * fills a recycled or newly inflated row from the entry at each position, so rows appear in that
 * sorted order. Rows cannot be clicked or selected, and their backgrounds alternate between two
 * drawables.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.model.CollectorData;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Read-only list of the collectors that heard a device, strongest signal first, each row showing
 * the serial number, the rssi followed by the unit text, and the signal icon (as the device check
 * result screen shows them).
 */
public class CollectorsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<CollectorData> collectors;
    private final String unit;

    public CollectorsAdapter(Context context, List<CollectorData> collectors, String unit) {
        this.inflater = LayoutInflater.from(context);
        // Sorts the caller's list in place, highest rssi first.
        Collections.sort(collectors, Collections.reverseOrder(new Comparator<CollectorData>() {
            @Override
            public int compare(CollectorData o1, CollectorData o2) {
                return Integer.compare(o1.rssi, o2.rssi);
            }
        }));
        this.collectors = collectors;
        this.unit = unit;
    }

    @Override
    public int getCount() {
        return collectors != null ? collectors.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return collectors.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returning false for all positions makes every row non-clickable and non-selectable.
     */
    @Override
    public boolean isEnabled(int i) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; the code below overwrites the text, icon and background,
        // so nothing from its previous position stays visible.
        View itemView = convertView != null ? convertView
                : inflater.inflate(R.layout.listitem_collector, parent, false);
        CollectorData collectorData = collectors.get(position);
        ((TextView) itemView.findViewById(R.id.collector_serial_number_text_view)).setText(collectorData.serialNumber);
        ((TextView) itemView.findViewById(R.id.collector_signal_strength_text_view)).setText(collectorData.rssi + unit);
        // The icon is chosen from the same rssi value the text shows.
        NetworkManager.setSignalIcon(collectorData.rssi, (ImageView) itemView.findViewById(R.id.collector_signal_strength_image_view));
        // Even positions get list_item_sub and odd ones list_item_sub_alternate, so positions 0, 1
        // and 2 show sub, alternate, sub.
        itemView.setBackgroundResource(position % 2 == 0 ? R.drawable.list_item_sub : R.drawable.list_item_sub_alternate);
        return itemView;
    }
}
