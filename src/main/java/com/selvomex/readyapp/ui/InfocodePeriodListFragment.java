/*
 * Shows a meter's logger info-code periods: a header with the meter's serial number and addresses,
 * and one list row per DateRange in loggerGraphManager.getData().registers. The injected
 * loggerGraphManager drives the screen: onResume registers this fragment as its view callback, and
 * its onDataLoaded and setLoading calls, plus the public refresh(), choose between showing the
 * rows, switching the LoggerActivity to its graph tab, and showing the empty message. The inner
 * adapter binds each range's start, end and resolved InfoCode label, with a red icon for the
 * reverse-flow codes and a yellow one otherwise.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.logger2.DateRange;
import com.selvomex.readyapp.util.RegisterFormatter;
import com.selvomex.readyapp.util.TextUtils2;
import app.util.AppLog;
import app.meter.alarm.InfoCode;

import java.util.List;

/**
 * Lists the logger's date ranges, one row per range with its resolved info code. onResume() registers
 * this fragment as the view callback on loggerGraphManager and onPause() removes it.
 */
public class InfocodePeriodListFragment extends ListFragment implements LoggerContract.ProgressListener {

    /**
     * Set by InfocodePeriodListFragmentInjector. It can be null, so onDataLoaded() and refresh() check
     * it before use, but onPause() and onResume() do not.
     */
    LoggerContract loggerGraphManager;

    /**
     * Made visible only by showInfocodes(); nothing in this class hides it, so it keeps its layout
     * visibility until rows are shown.
     */
    private LinearLayout headerLayout;
    /**
     * Replaced on every showInfocodes() call and handed to the ListFragment as its adapter.
     */
    private InfocodePeriodAdapter infocodeAdapter;
    /**
     * The layout's android.R.id.empty view; only showEmptyMessage() sets its text.
     */
    private TextView emptyView;

    /**
     * Taken from the LoggerActivity in onCreateView; it may be null, and each header field then
     * falls back to not_available or is hidden.
     */
    public CachedMeter meterInfo;

    /**
     * Hides getListView() and shows the empty text instead. headerLayout keeps whatever visibility it
     * already had.
     */
    private void showEmptyMessage() {
        getListView().setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.no_infocodes_in_logger);
    }

    /**
     * Callers reach this only after checking that loggerGraphManager is non-null and initialized;
     * getData() is read twice, once for the adapter and once for the size check.
     */
    private void showInfocodes() {
        // A new adapter is built on every call. It holds the registers list by reference, so
        // later changes to that list show after the next notifyDataSetChanged().
        infocodeAdapter = new InfocodePeriodAdapter(loggerGraphManager.getData().registers);
        setListAdapter(infocodeAdapter);
        infocodeAdapter.notifyDataSetChanged();

        // With zero ranges the new adapter stays set, but the list is hidden behind the empty
        // message.
        if (loggerGraphManager.getData().registers.size() == 0) {
            showEmptyMessage();
        } else {
            emptyView.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logger_infocodes, container, false);
        headerLayout = view.findViewById(R.id.listview_header);
        emptyView = view.findViewById(android.R.id.empty);

        // The host returned by getActivity() must be a LoggerActivity, or this cast throws
        // ClassCastException.
        meterInfo = ((LoggerActivity) getActivity()).getMeter();

        String notAvailable = getResources().getString(R.string.not_available);

        // The serial number only needs to be non-null and non-empty, so a value of spaces is shown
        // as it is; the address fields below use isNullOrBlank, so an address of only spaces shows
        // not_available.
        if(meterInfo != null && meterInfo.serialNumber != null && meterInfo.serialNumber.length() > 0) ((TextView)view.findViewById(R.id.logger_meter_serialnumber)).setText(meterInfo.serialNumber);
        else ((TextView)view.findViewById(R.id.logger_meter_serialnumber)).setText(notAvailable);

        if(meterInfo != null && !TextUtils2.isNullOrBlank(meterInfo.address)) ((TextView)view.findViewById(R.id.logger_log_meter_address)).setText(meterInfo.address);
        else ((TextView)view.findViewById(R.id.logger_log_meter_address)).setText(notAvailable);

        // Unlike the two fields above, a missing second address hides its TextView instead of
        // showing not_available.
        if(meterInfo != null && !TextUtils2.isNullOrBlank(meterInfo.address2)) ((TextView)view.findViewById(R.id.logger_log_meter_address2)).setText(meterInfo.address2);
        else view.findViewById(R.id.logger_log_meter_address2).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App)getActivity().getApplicationContext()).getAppDatabase().inject(this);
    }

    @Override
    public void onDataLoaded() {
        AppLog.logInfo("InfocodePeriodListFragment", "onDataLoaded");
        // isInitialized() is tested first, so data that is both initialized and available shows
        // the list; data that is available but not initialized switches the LoggerActivity to its
        // graph tab; neither shows the empty message.
        if(loggerGraphManager != null) {
            if (loggerGraphManager.isInitialized()) {
                showInfocodes();
            } else if(loggerGraphManager.isDataAvailable()) {
                // Same LoggerActivity cast as in onCreateView, with the same ClassCastException
                // risk for any other host.
                LoggerActivity activity = (LoggerActivity)getActivity();
                activity.showGraphTab();

            } else {
                showEmptyMessage();
            }
        } else {
            AppLog.logInfo("InfocodePeriodListFragment", "loggerGraphManager == null");
        }
    }

    /**
     * Rows do nothing when clicked.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
    }

    @Override
    public void onPause() {
        super.onPause();

        // loggerGraphManager must be non-null here or this throws NullPointerException. It is
        // paired with setViewCallback in onResume().
        loggerGraphManager.removeViewCallback(this);
    }

    /**
     * Same as onDataLoaded() but without the graph-tab branch: any state that is not initialized shows
     * the empty message.
     */
    public void refresh() {
        AppLog.logInfo("InfocodePeriodListFragment", "refresh");

        if(loggerGraphManager != null) {
            if (loggerGraphManager.isInitialized()) {
                showInfocodes();
            } else {
                showEmptyMessage();
            }
        } else {
            AppLog.logInfo("InfocodePeriodListFragment", "loggerGraphManager == null");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with removeViewCallback in onPause, so this fragment is registered from onResume
        // until onPause.
        loggerGraphManager.setViewCallback(this);
    }

    /**
     * A true state (loading) always switches to the empty message. The list comes back only when
     * showInfocodes() runs again.
     */
    @Override
    public void setLoading(boolean loading) {
        if(loading) {
            showEmptyMessage();
        }
    }

    /**
     * Adapter over the DateRange list it is given; it keeps that same list object, so getCount
     * follows the list's current size.
     */
    private class InfocodePeriodAdapter extends BaseAdapter {

        final LayoutInflater inflater;

        List<DateRange> items;

        public InfocodePeriodAdapter(List<DateRange> items) {
            this.items = items;
            this.inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs come from DateRange.hashCode(), not from the position.
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when ListView offers no recycled view; bindView then rewrites
            // every field, so a reused row shows none of its old data.
            if (convertView == null) {
                convertView = createView(parent, position);
            }

            bindView(convertView, position);

            return convertView;
        }

        public View createView(ViewGroup parent, int position) {
            View v = inflater.inflate(R.layout.listitem_infocode_period, parent, false);
            InfocodePeriodListFragment.InfocodeViewHolder holder = new InfocodePeriodListFragment.InfocodeViewHolder();
            holder.startText = v.findViewById(R.id.listitem_infocode_period_textview);
            holder.endText = v.findViewById(R.id.listitem_infocode_period_textview_end);
            holder.infocodeText = v.findViewById(R.id.listitem_infocode_infocode_textview);

            holder.iconView = v.findViewById(R.id.listitem_infocode_period_infocode_image);

            v.setTag(holder);
            return v;
        }

        public void bindView(View v, int position) {
            InfocodeViewHolder holder = (InfocodeViewHolder) v.getTag();

            // getResolution() gives the InfoCode that picks both the label text and the icon
            // colour.
            InfoCode ic = items.get(position).getResolution();

            holder.startText.setText(items.get(position).formatFrom());
            holder.endText.setText(items.get(position).formatTo());
            holder.infocodeText.setText(RegisterFormatter.alarmLabel(ic, getActivity().getBaseContext()));

            boolean isReverse = false;

            // Four codes count as reverse: ReverseFlow, both WrongFlowDirection codes and Reverse;
            // any other value, null included, gets the yellow icon.
            if(ic == InfoCode.ReverseFlow ||
                    ic == InfoCode.FlowMeterV2WrongFlowDirection ||
                    ic == InfoCode.FlowMeterV1WrongFlowDirection ||
                    ic == InfoCode.Reverse) {
                isReverse = true;
            }

            holder.iconView.setBackground((isReverse) ? getResources().getDrawable(R.drawable.ic_infocode_red_grey) : getResources().getDrawable(R.drawable.ic_infocode_yellow_grey));

            // A TextView set to marquee ellipsizing scrolls only while it is selected.
            holder.infocodeText.setSelected(true);

            // Even positions (0, 2, 4) get list_item_sub and odd ones list_item_sub_alternate;
            // this is set on every bind because rows are recycled.
            if(position % 2 == 0) v.setBackgroundResource(R.drawable.list_item_sub);
            else v.setBackgroundResource(R.drawable.list_item_sub_alternate);
        }
    }

    /**
     * Stored on each row with setTag in createView, so bindView finds the child views without
     * calling findViewById again.
     */
    private static class InfocodeViewHolder {
        TextView startText;
        TextView endText;
        TextView infocodeText;
        ImageView iconView;
    }
}
