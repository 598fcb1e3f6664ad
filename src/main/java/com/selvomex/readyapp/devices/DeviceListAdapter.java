/*
 * Shows discovered devices in a list, one row per DiscoveredDevice. getView inflates a row only
 * when no recycled view is offered, with createView building a DeviceViewHolder kept in the view's
 * tag. It then always calls bindView, which reads that holder to fill the texts, the signal icon
 * and the background for the current item. Which texts are shown depends on the device type, and
 * filtering is delegated to the Filter passed in by the caller.
 */
package com.selvomex.readyapp.devices;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.util.TextUtils2;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<DiscoveredDevice> implements Filterable {
    private final Activity activity;
    /**
     * Decides for every inflated row whether the arrow icon is shown; it is fixed at construction.
     */
    private boolean showArrow;

    /**
     * Supplied by the caller and handed back as is by getFilter; the adapter builds no filter of
     * its own.
     */
    private Filter filter;

    public DeviceListAdapter(Activity activity, int resId, List<DiscoveredDevice> meters, Filter filter, boolean showArrow) {
        super(activity, resId, meters);
        this.activity = activity;
        this.filter = filter;
        this.showArrow = showArrow;
    }

    /**
     * The row's views are looked up once here, so bindView can reach them through the tag without
     * searching the layout again.
     */
    public View createView(ViewGroup parent, int position) {
        View view = activity.getLayoutInflater().inflate(R.layout.listitem_network_device, parent, false);

        View arrowView = view.findViewById(R.id.image_arrow_icon);
        arrowView.setVisibility(showArrow ? View.VISIBLE : View.GONE);

        DeviceViewHolder holder = new DeviceViewHolder();
        holder.serialNumberView = (TextView) view.findViewById(R.id.serial_number);
        holder.deviceInfoView = (TextView) view.findViewById(R.id.device_info);
        holder.addressView = (TextView) view.findViewById(R.id.device_address);
        holder.statusView = (TextView) view.findViewById(R.id.device_status);
        holder.linkQualityView = (TextView) view.findViewById(R.id.link_quality_text);
        holder.linkQualityIcon = (ImageView) view.findViewById(R.id.link_quality_icon);
        holder.deviceInfoView.setTag(Integer.valueOf(position));
        view.setTag(holder);
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(parent, position);
        }
        // Runs for new and recycled rows alike, so every field must be set again on each call.
        bindView(convertView, position);
        return convertView;
    }

    public void bindView(View view, int position) {
        DiscoveredDevice item = getItem(position);
        if (item == null) {
            return;
        }
        // Relies on createView having stored the holder in the tag; a view from any other source
        // would fail this cast.
        DeviceViewHolder holder = (DeviceViewHolder) view.getTag();
        holder.deviceInfoView.setText(item.deviceInfo);
        holder.serialNumberView.setText(item.serialNumber);
        // Each branch sets the visibility of the address and status views itself, because a
        // recycled row may still carry the settings left by another device type.
        if (item.deviceType == DeviceType.Repeater) {
            holder.addressView.setVisibility(View.GONE);

            // A null or empty status shows as "?".
            String statusText = "?";
            if (item.status != null && item.status.length() != 0) {
                statusText = item.status;
            }
            holder.statusView.setText(statusText);
            holder.statusView.setVisibility(View.VISIBLE);
        } else if (item.deviceType == DeviceType.RadioConverterMeterSide) {
            holder.addressView.setText(item.getDisplayAddress());
            holder.addressView.setVisibility(View.VISIBLE);

            // With serial "12345" and alias "Pump" the row reads "12345 (Pump)"; a null or blank
            // alias leaves the plain serial.
            if (TextUtils2.isNullOrBlank(item.alias)) {
                holder.serialNumberView.setText(item.serialNumber);
            } else {
                holder.serialNumberView.setText(item.serialNumber + " (" + item.alias + ")");
            }

            holder.statusView.setVisibility(View.GONE);
        } else if (item.deviceType == DeviceType.READy4GBridge || item.deviceType == DeviceType.Meter) {
            holder.addressView.setText(item.getDisplayAddress());
            holder.addressView.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.GONE);
        } else {
            holder.addressView.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.GONE);
        }
        // -200 marks a missing signal reading
        if (item.rssi == -200) {
            holder.linkQualityView.setText("-");
        } else {
            // For example an rssi of -73 shows as "-73 dBm".
            holder.linkQualityView.setText(item.rssi + " dBm");
        }
        // The icon is set even for the -200 value; how it is drawn is left to NetworkManager.
        NetworkManager.setSignalIcon(item.rssi, holder.linkQualityIcon);
        if (item.selected) {
            view.setBackgroundResource(R.drawable.list_item_middle_selected);
        } else {
            // Unselected rows alternate, so positions 0, 2, 4 use list_item_sub and odd positions
            // use the alternate drawable.
            if (position % 2 == 0) {
                view.setBackgroundResource(R.drawable.list_item_sub);
            } else {
                view.setBackgroundResource(R.drawable.list_item_sub_alternate);
            }
        }
    }
}
