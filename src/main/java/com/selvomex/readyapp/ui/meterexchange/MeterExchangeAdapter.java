/*
 * Adapts a list of MeterExchange records to ListView rows, reusing recycled row views and filling
 * them through a cached view holder. getView creates a row only when none is recycled, then
 * bindView sets the row's label and striped background for its position.
 */
package com.selvomex.readyapp.ui.meterexchange;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.util.TextUtils2;

import java.util.List;

public class MeterExchangeAdapter extends BaseAdapter {

    /**
     * The list is read directly on every call, so getCount and getView reflect the caller's list
     * at call time.
     */
    List<MeterExchange> exchanges;
    final LayoutInflater inflater;

    public MeterExchangeAdapter(LayoutInflater inflater, List<MeterExchange> exchanges) {
        this.exchanges = exchanges;
        this.inflater = inflater;
    }

    public View createItemView(ViewGroup parent, int position) {
        View view = inflater.inflate(R.layout.listitem_meter_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder();
        holder.descriptionView = (TextView) view.findViewById(R.id.meter_description);
        // The holder is stored as the row's tag so bindView can reach the TextView without another
        // lookup.
        view.setTag(holder);
        return view;
    }

    @Override
    public int getCount() {
        return exchanges.size();
    }

    @Override
    public Object getItem(int position) {
        return exchanges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return exchanges.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = createItemView(parent, position);
        }
        bindView(convertView, position);
        return convertView;
    }

    public void bindView(View view, int position) {

        MeterExchange exchange = exchanges.get(position);

        ItemViewHolder holder = (ItemViewHolder) view.getTag();

        // The label falls back to the old meter serial number when the address is null or blank.
        if (!TextUtils2.isNullOrBlank(exchange.address)) {
            holder.descriptionView.setText(exchange.address);
        } else {
            holder.descriptionView.setText(exchange.oldMeterSerialNumber);
        }
        // Tags the label view with the exchange it now shows, replacing whatever a recycled row
        // carried.
        holder.descriptionView.setTag(exchange);

        // Even positions (0, 2, ...) use list_item_sub and odd ones use the alternate drawable,
        // which gives striped rows.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.list_item_sub);
        } else {
            view.setBackgroundResource(R.drawable.list_item_sub_alternate);
        }
    }

    public static class ItemViewHolder {
        TextView descriptionView;
    }
}
