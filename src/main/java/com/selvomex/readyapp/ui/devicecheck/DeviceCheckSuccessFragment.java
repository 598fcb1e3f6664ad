/*
 * Displays the result of a device check in one of two modes, chosen by which factory built the
 * arguments: a scanned device with its collectors, or an endpoint quality indicator with its
 * infrastructure links. onCreateView reads the argument bundle, fills in the meter serial, the
 * result icon and the quality text, and attaches one of two inner list adapters, each of which
 * sorts its list in place before display. The meter repository must be injected in onCreate before
 * onCreateView reads it, and onAttach checks that the host activity implements
 * OnSelectMeterListener. The button handlers report back to that host, and re-evaluation depends
 * on the stored installation-mode activation timestamp.
 */
package com.selvomex.readyapp.ui.devicecheck;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.installation.TimeUtil;
import com.selvomex.readyapp.linkformatting.LinkFormatter;
import com.selvomex.readyapp.linkformatting.LinkLqiComparator;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.EndpointQualityIndicatorResponse;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.Link;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.LinkJsonAdapter;
import com.selvomex.readyapp.mapper.GsonProvider;
import com.selvomex.readyapp.model.CollectorData;
import com.selvomex.readyapp.model.DeviceData;
import com.selvomex.readyapp.utils.ui.ViewEnablingUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.util.AppLog;

/**
 * Fragment shown after a successful device check, showing the collectors or infrastructure
 * and the overall radio network quality which the meter sees.
 */
public class DeviceCheckSuccessFragment extends Fragment {

    /**
     * Host activity set in onAttach and cleared in onDetach, so it is only non-null while the
     * fragment is attached.
     */
    private OnSelectMeterListener  mListener;
    /**
     * Installation-mode activation time read from the endpoint arguments. It stays 0 in the device
     * path, where the re-evaluate button is hidden.
     */
    private long activationTimestamp = 0L;

    /**
     * Package-private so DeviceCheckSuccessFragmentInjector can assign it. onCreateView reads it
     * in the device path, so it has to be set during onCreate.
     */
    MeterRepository serialLookup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The super call runs first, then the object from getAppDatabase() injects this fragment
        // so that serialLookup is ready by onCreateView.
        super.onCreate(savedInstanceState);
        ((App) requireActivity().getApplicationContext()).getAppDatabase().inject(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once detached. Both button handlers dereference this field,
        // so they depend on the fragment being attached when clicked.
        mListener = null;
    }

    public DeviceCheckSuccessFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the device-path fragment, storing the DeviceData as a Parcelable under device_data,
     * the key onCreateView checks first.
     */
    public static DeviceCheckSuccessFragment newInstanceForDevice(DeviceData deviceData) {
        DeviceCheckSuccessFragment fragment = new DeviceCheckSuccessFragment();
        Bundle args = new Bundle();
        args.putParcelable("device_data", deviceData);
        fragment.setArguments(args);
        return fragment;
    }

    public static DeviceCheckSuccessFragment newInstanceForEndpoint(EndpointQualityIndicatorResponse endpoint, long activationTimestamp) {
        DeviceCheckSuccessFragment fragment = new DeviceCheckSuccessFragment();
        Bundle args = new Bundle();

        //Register the adapter for the links list
        GsonBuilder gsonBuilder = new GsonBuilder();
        // With LinkJsonAdapter registered for List.class, any List field of the response, such as
        // links, is written by that adapter. The JSON string and the timestamp both go into the
        // arguments, and onCreateView needs both keys to choose this path.
        gsonBuilder.registerTypeAdapter(List.class, new LinkJsonAdapter());
        String eqiJson = gsonBuilder.create().toJson(endpoint);
        args.putString("endpoint_quality_indicator", eqiJson);
        args.putLong("installationModeActivationTimestamp", activationTimestamp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_check_success, container, false);
        // Final so that the anonymous click listener can capture it and dim it once the mode has
        // expired.
        final Button reEvaluateButton = (Button) view.findViewById(R.id.re_evaluate_meter_button);

        reEvaluateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time rather than creation. A still-valid timestamp asks the
                // host to re-evaluate; otherwise a toast is shown and the button is passed to
                // ViewEnablingUtils.disableDimmed.
                if (TimeUtil.isNotExpired(activationTimestamp)) {
                    mListener.onReEvaluateRequested();
                } else {
                    Toast toast =
                        Toast.makeText(requireActivity(), R.string.installation_mode_expired, Toast.LENGTH_LONG);
                    toast.show();
                    ViewEnablingUtils.disableDimmed(reEvaluateButton);
                }
            }
        });

        ((Button) view.findViewById(R.id.ok_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only notifies the host, and any dismissal is left to the listener.
                mListener.onDismissed();
            }
        });

        TextView meterSerialNumberView = (TextView) view.findViewById(R.id.meter_serial_number);
        TextView linkQualityDescriptionView = view.findViewById(R.id.link_quality_description);

        TextView gatewaySerialNumberView = view.findViewById(R.id.gateway_serial_number);
        View gatewayDetailsView = view.findViewById(R.id.gateway_details);
        // Gateway details start hidden and are shown only when a scanned serial resolves to
        // another serial number.
        gatewayDetailsView.setVisibility(View.GONE);

        Bundle args = getArguments();
        // The device path takes priority whenever device_data is present, even if the endpoint
        // keys also exist. A null parcel leaves the layout's defaults in place.
        if (args != null && args.containsKey("device_data")) {
            DeviceData deviceData = args.getParcelable("device_data");
            if (deviceData != null) {
                // Re-evaluation and the quality description belong only to the endpoint path, so
                // both are hidden here.
                reEvaluateButton.setVisibility(View.GONE);
                linkQualityDescriptionView.setVisibility(View.GONE);

                String serialNumber;
                // Not a known meter: it may be a gateway in front of one
                if (serialLookup.getMeterBySerialNumber(deviceData.serialNumber) == null) {
                    // A non-null result is treated as the meter behind the scanned device: the
                    // scanned serial goes to the gateway field and the result to the meter field.
                    // A null result only logs, leaving the meter serial view unset.
                    serialNumber = serialLookup.resolveSerialNumber(deviceData.serialNumber);
                    if (serialNumber != null) {
                        gatewayDetailsView.setVisibility(View.VISIBLE);
                        gatewaySerialNumberView.setText(deviceData.serialNumber);
                        meterSerialNumberView.setText(serialNumber);
                    } else {
                        AppLog.logVerbose("DeviceCheckSuccessFragment", "Unknown serial number: " + deviceData.serialNumber);
                    }
                }
                else {
                    serialNumber = deviceData.serialNumber;
                    meterSerialNumberView.setText(serialNumber);
                }

                ListView collectorsListView = (ListView) view.findViewById(R.id.collectors_list_view);
                // A null collector list leaves the list empty and the count text untouched.
                if (deviceData.collectors != null) {
                    CollectorAdapter collectorAdapter = new CollectorAdapter(deviceData.collectors);
                    collectorsListView.setAdapter(collectorAdapter);
                    setSeenByCollectorsCount(view, deviceData.collectors.size());
                }
            }
        } else if (args != null && args.containsKey("endpoint_quality_indicator") && args.containsKey("installationModeActivationTimestamp")) {
            Gson gson = GsonProvider.getGson();
            EndpointQualityIndicatorResponse endpointQualityIndicatorResponse =
                gson.fromJson(args.getString("endpoint_quality_indicator"), EndpointQualityIndicatorResponse.class);

            // Stored in the field rather than a local because the re-evaluate listener, created
            // earlier, reads it when clicked.
            activationTimestamp = args.getLong("installationModeActivationTimestamp", 0);
            ImageView deviceCheckResultIcon = view.findViewById(R.id.device_check_result_icon);
            int eqi = endpointQualityIndicatorResponse.eqi;
            // Values 4 and 3 get the red mark, 2 gets the yellow mark, and every other value, such
            // as 0, 1 or 5, gets the checkmark. For example, eqi 3 shows red.
            switch(eqi) {
                case 4:
                case 3:
                    deviceCheckResultIcon.setImageResource(R.drawable.ic_exclamation_mark_red);
                    break;
                case 2:
                    deviceCheckResultIcon.setImageResource(R.drawable.ic_exclamation_mark_yellow);
                    break;
                default:
                    deviceCheckResultIcon.setImageResource(R.drawable.ic_checkmark);
            }

            // Dims the button straight away if the mode has already expired at display time. The
            // click handler covers expiry that happens later.
            if (!TimeUtil.isNotExpired(activationTimestamp)) {
                ViewEnablingUtils.disableDimmed(reEvaluateButton);
            }
            meterSerialNumberView.setText(String.valueOf(endpointQualityIndicatorResponse.endpointSerialNumber));
            linkQualityDescriptionView.setText(LinkFormatter.getEqiDescription(endpointQualityIndicatorResponse.eqi));

            ListView collectorsListView = view.findViewById(R.id.collectors_list_view);
            // The adapter sorts links in place with LinkLqiComparator, so the deserialized
            // response and the list share that order.
            InfrastructureAdapter infrastructureAdapter = new InfrastructureAdapter(endpointQualityIndicatorResponse.links);
            collectorsListView.setAdapter(infrastructureAdapter);
            setSeenByCollectorsCount(view, endpointQualityIndicatorResponse.links.size());
        }

        return view;
    }

    /**
     * Writes the count in parentheses after a leading space, so 3 becomes " (3)", with digits
     * formatted for the default locale. Does nothing if the layout has no count view.
     */
    public void setSeenByCollectorsCount(View view, int count) {
        TextView seenByCollectorsView = view.findViewById(R.id.seen_by_collectors_cnt);
        if (seenByCollectorsView != null) {
            String text = String.format(Locale.getDefault(), " (%d)", count);
            seenByCollectorsView.setText(text);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException when the host does not implement the callback interface, since
        // both button handlers call it.
        if (context instanceof OnSelectMeterListener) {
            mListener = (OnSelectMeterListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSelectMeterListener");
        }
    }

    /**
     * Callbacks the host activity must implement: onDismissed for the OK button, and
     * onReEvaluateRequested for the re-evaluate button while installation mode is still valid.
     */
    public interface OnSelectMeterListener {
        void onDismissed();

        void onReEvaluateRequested();
    }

    /**
     * Lists the collectors from DeviceData with the strongest signal first, in rows that cannot be
     * selected.
     */
    private class CollectorAdapter extends BaseAdapter {

        List<CollectorData> collectors;

        public CollectorAdapter(List<CollectorData> collectors) {
            // Sorts the caller's list in place. reverseOrder of an ascending rssi comparison gives
            // descending rssi, so -60, -85, -70 become -60, -70, -85.
            Collections.sort(collectors, Collections.reverseOrder(new Comparator<CollectorData>() {
                @Override
                public int compare(CollectorData o1, CollectorData o2) {
                    return Integer.valueOf(o1.rssi).compareTo(o2.rssi);
                }
            }));
            this.collectors = collectors;
        }

        /**
         * Inflates a row and caches its three views in a CollectorViewHolder stored as the tag.
         * Returns null when the fragment has no activity. position is unused.
         */
        public View createView(ViewGroup parent, int position) {

            if (getActivity() == null) {
                return null;
            } else {
                LayoutInflater layoutInflater = DeviceCheckSuccessFragment.this.getActivity().getLayoutInflater();
                View itemView = layoutInflater.inflate(R.layout.listitem_collector, parent, false);
                DeviceCheckSuccessFragment.CollectorViewHolder holder = new DeviceCheckSuccessFragment.CollectorViewHolder();
                holder.serialNumberView = itemView.findViewById(R.id.collector_serial_number_text_view);
                holder.signalStrengthView = itemView.findViewById(R.id.collector_signal_strength_text_view);
                holder.signalStrengthImageView = itemView.findViewById(R.id.collector_signal_strength_image_view);
                itemView.setTag(holder);
                return itemView;
            }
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
            // Item ids are simply the positions.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled row, but always binds, so a recycled row
            // shows the data for its new position.
            if (convertView == null) {
                convertView = createView(parent, position);
            }

            bindView(convertView, position);

            return convertView;
        }

        @Override
        public boolean isEnabled(int i) {
            // Every row reports disabled, so rows cannot be clicked or selected.
            return false;
        }

        public void bindView(View itemView, int position) {
            CollectorData collectorData = (CollectorData) getItem(position);
            DeviceCheckSuccessFragment.CollectorViewHolder holder =
                (DeviceCheckSuccessFragment.CollectorViewHolder) itemView.getTag();
            holder.serialNumberView.setText(collectorData.serialNumber);
            TextView signalStrengthView = holder.signalStrengthView;
            StringBuilder signalStrengthText = new StringBuilder();
            // The text is the rssi followed by the dbm string resource, so -72 gives "-72" plus
            // that suffix. The same rssi goes to NetworkManager.setSignalIcon for the image.
            signalStrengthText.append(collectorData.rssi);
            signalStrengthText.append(DeviceCheckSuccessFragment.this.getString(R.string.dbm));
            signalStrengthView.setText(signalStrengthText.toString());
            NetworkManager.setSignalIcon(collectorData.rssi, holder.signalStrengthImageView);
            // Both branches set a background because recycled rows keep their previous one. Even
            // positions use list_item_sub and odd positions the alternate.
            if (position % 2 == 0) {
                itemView.setBackgroundResource(R.drawable.list_item_sub);
            } else {
                itemView.setBackgroundResource(R.drawable.list_item_sub_alternate);
            }
        }
    }

    /**
     * Lists an endpoint's infrastructure links in LinkLqiComparator order. It uses the same
     * recycle-then-bind scheme and alternating backgrounds as CollectorAdapter.
     */
    private class InfrastructureAdapter extends BaseAdapter {


        List<Link> links;

        InfrastructureAdapter(List<Link> links)
        {
            // Sorts the caller's list in place, so the response object's links end up in this
            // order too.
            Collections.sort(links, new LinkLqiComparator());
            this.links = links;
        }

        /**
         * Caches the four row views in an InfrastructureViewHolder tag. Returns null when there is
         * no activity.
         */
        public View createView(ViewGroup parent) {

            if (getActivity() == null) {
                return null;
            } else {
                LayoutInflater layoutInflater = DeviceCheckSuccessFragment.this.getActivity().getLayoutInflater();
                View itemView = layoutInflater.inflate(R.layout.listitem_infrastructure, parent, false);
                InfrastructureViewHolder holder = new InfrastructureViewHolder();
                holder.serialNumberView = itemView.findViewById(R.id.tv_serial_number);
                holder.manufacturerView = itemView.findViewById(R.id.tv_manufacturer);
                holder.systemIdentifierView = itemView.findViewById(R.id.tv_systemIdentifier);
                holder.lqiView = itemView.findViewById(R.id.tv_lqi);
                itemView.setTag(holder);
                return itemView;
            }
        }

        @Override
        public int getCount() {
            return links != null ? links.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return links.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createView(parent);
            }

            bindView(convertView, position);

            return convertView;
        }

        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        public void bindView(View view, int position) {
            Link collectorData = (Link) getItem(position);
            DeviceCheckSuccessFragment.InfrastructureViewHolder holder =
                    (DeviceCheckSuccessFragment.InfrastructureViewHolder) view.getTag();
            // The serial number is converted with String.valueOf, while the system identifier and
            // LQI go through LinkFormatter for their display text.
            holder.serialNumberView.setText(String.valueOf(collectorData.infrastructureSerialNumber));
            holder.manufacturerView.setText(collectorData.infrastructureManufacturerId);
            holder.systemIdentifierView.setText(LinkFormatter.formatSystemIdentifier(collectorData.systemIdentifier));
            holder.lqiView.setText(LinkFormatter.formatLqi(collectorData.lqi));
            if (position % 2 == 0) {
                view.setBackgroundResource(R.drawable.list_item_sub);
            } else {
                view.setBackgroundResource(R.drawable.list_item_sub_alternate);
            }
        }
    }

    /**
     * Row view cache, set as the item view's tag by CollectorAdapter.createView and read back in
     * bindView.
     */
    public class CollectorViewHolder {
        TextView serialNumberView;
        TextView signalStrengthView;
        ImageView signalStrengthImageView;
    }

    /**
     * Row view cache, set as the tag by InfrastructureAdapter.createView and read back in its
     * bindView.
     */
    public class InfrastructureViewHolder {
        TextView serialNumberView;
        TextView manufacturerView;
        TextView systemIdentifierView;
        TextView lqiView;
    }
}
