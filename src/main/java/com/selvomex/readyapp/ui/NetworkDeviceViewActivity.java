/*
 * Shows one device of the radio network: a repeater with the meters in its slots, or a meter with
 * the repeaters or bridges that hold it. The activity only hosts one of two fragments, chosen by
 * the intent extras. Both fragments rebuild their list from NetworkManager each time they resume.
 * Adding a meter goes through NetworkSelectDeviceActivity, whose result comes back to the fragment
 * that started it, and the chosen repeater command is then wrapped in runCommand. Removing a
 * meter, uninstalling a repeater and changing its transmission mode go straight to runCommand.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.devices.DeviceType;
import com.selvomex.readyapp.devices.DiscoveredDevice;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureActivity;
import com.selvomex.readyapp.ui.repeaterlist.RepeaterLinkItemFactory;

import app.meter.reader.model.ExtendedRecord;
import app.meter.reader.model.MeterReading;
import app.meter.reader.model.RecordEntry;
import app.util.AppLog;

import java.util.Collections;
import java.util.List;

/**
 * One device of the radio network: a repeater (extra "repeater_id") with the meters in its slots,
 * or a meter (extra "meter_id", and "target_device_type" as a DeviceType ordinal) with the
 * repeaters or bridges that hold it. Meters are added and removed through NetworkManager, which
 * sends the repeater commands while it snoops.
 */
public class NetworkDeviceViewActivity extends AppCompatActivity {
    private static final String TAG = "NetworkDeviceViewActivity";
    /**
     * Both fragments use this code to start the picker and to recognise its result in
     * onActivityResult, so a result with any other code is passed to the superclass.
     */
    private static final int REQUEST_CODE_SELECT_DEVICE = 4711;

    /**
     * This class never assigns or reads this field.
     */
    NetworkManager networkManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_device_view);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // replacing it again would create a second instance.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Fragment fragment;
            // When both ids are present, "repeater_id" wins. Without it the meter branch runs even
            // if "meter_id" is absent, and the fragment then gets a null id.
            if (intent.hasExtra("repeater_id")) {
                fragment = RepeaterFragment.newInstance(intent.getStringExtra("repeater_id"));
            } else {
                fragment = MeterFragment.newInstance(intent.getStringExtra("meter_id"),
                        intent.getIntExtra("target_device_type", DeviceType.Repeater.ordinal()));
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.network_device_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow just finishes, so the user goes back to whichever screen opened this one
        // rather than to a fixed parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the device list to pick a device of listedType for the device deviceId.
     */
    static void selectDevice(Fragment fragment, DeviceType listedType, DeviceType targetType, String deviceId) {
        // The picker is started through the fragment, so its result is delivered to that
        // fragment's onActivityResult and not to the activity's.
        Intent intent = new Intent(fragment.getActivity(), NetworkSelectDeviceActivity.class);
        intent.putExtra("deviceType", listedType.ordinal());
        intent.putExtra("deviceTargetType", targetType.ordinal());
        intent.putExtra("deviceId", deviceId);
        fragment.startActivityForResult(intent, REQUEST_CODE_SELECT_DEVICE);
    }

    /**
     * Runs a repeater command; a failure (reader not ready, bad frame) is logged and shown.
     */
    static void runCommand(Context context, RepeaterCommand command) {
        // The "queued" toast appears only if run returns normally. Any exception, checked or
        // unchecked, is logged and turned into the failure toast, so a failing command never
        // leaves this method.
        try {
            command.run();
            Toast.makeText(context, R.string.command_queued, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            AppLog.logError(TAG, "Repeater command failed", e);
            Toast.makeText(context, R.string.command_failed, Toast.LENGTH_LONG).show();
        }
    }

    interface RepeaterCommand {
        void run() throws Exception;
    }

    /**
     * Returns null both for a missing device and for a device whose meterType is not a
     * MeterReading; callers treat either case as failure.
     */
    static MeterReading asMeterReading(DiscoveredDevice device) {
        return device != null && device.meterType instanceof MeterReading ? (MeterReading) device.meterType : null;
    }

    static ExtendedRecord asRepeaterRecord(DiscoveredDevice device) {
        return device != null && device.meterType instanceof ExtendedRecord ? (ExtendedRecord) device.meterType : null;
    }

    /**
     * Signal strength as text for a list row, for example an rssi of -70 gives "-70"; null when
     * the device is unknown.
     */
    static String signal(DiscoveredDevice device) {
        return device != null ? String.valueOf(device.rssi) : null;
    }

    /**
     * A meter and the repeaters (or bridges, by target type) that hold it.
     */
    public static class MeterFragment extends Fragment {
        /**
         * These three fields are not assigned in this file; the code here reads networkManager
         * only, and only after the null check in show.
         */
        NetworkManager networkManager;
        InfrastructureProvider infrastructureProvider;
        ReaderManager connection;

        private String meterId;
        private DeviceType targetType;
        private View root;

        public static MeterFragment newInstance(String meterId, int targetTypeOrdinal) {
            MeterFragment fragment = new MeterFragment();
            Bundle args = new Bundle();
            args.putString("meter_id", meterId);
            args.putInt("target_device_type", targetTypeOrdinal);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((App) requireContext().getApplicationContext()).getAppDatabase().inject(this);
            meterId = requireArguments().getString("meter_id");
            // Turns the ordinal back into the enum. An ordinal beyond the enum's size would throw
            // here, and a missing argument falls back to Repeater.
            targetType = DeviceType.values()[requireArguments().getInt("target_device_type", DeviceType.Repeater.ordinal())];
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            root = inflater.inflate(R.layout.fragment_network_device_view, container, false);
            Button addButton = root.findViewById(R.id.network_device_add_button);
            // The same button means "add to bridge" or "add to repeater", depending on the target
            // type this fragment was created with.
            addButton.setText(targetType == DeviceType.READy4GBridge ? R.string.add_to_bridge : R.string.add_to_repeater);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listed type and the target type are both targetType, so the picker lists
                    // repeaters or bridges, and this meter's id goes with them as the device the
                    // pick belongs to.
                    selectDevice(MeterFragment.this, targetType, targetType, meterId);
                }
            });
            // A meter has no second action, so the shared layout's action button is hidden.
            root.findViewById(R.id.network_device_action_button).setVisibility(View.GONE);
            return root;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The list is rebuilt on every resume, so it shows fresh NetworkManager state after
            // returning from the picker or after a command.
            show();
        }

        private void show() {
            // Returns early if the view is not built yet or the manager was never set, leaving the
            // screen unfilled.
            if (root == null || networkManager == null) {
                return;
            }
            DiscoveredDevice meter = networkManager.getMeter(meterId);
            ((TextView) root.findViewById(R.id.network_device_title)).setText(meterId);
            ((TextView) root.findViewById(R.id.network_device_info)).setText(meter != null ? meter.deviceInfo : getString(R.string.unknown));
            LinearLayout links = root.findViewById(R.id.network_device_links);
            // Old rows are cleared first; otherwise every resume would add a second copy of each
            // row.
            links.removeAllViews();
            final boolean bridges = targetType == DeviceType.READy4GBridge;
            // For bridges the rows only open the bridge; for repeaters each row removes the meter
            // from that repeater.
            List<DiscoveredDevice> holders = bridges ? networkManager.getBridgesContaining(meterId)
                    : networkManager.getRepeatersContaining(meterId);
            for (int i = 0; i < holders.size(); i++) {
                final DiscoveredDevice holder = holders.get(i);
                // The last argument alternates per row: rows 0 and 2 get true, row 1 gets false.
                View row = RepeaterLinkItemFactory.createListItem(getActivity(), links, holder.serialNumber, signal(holder),
                        getString(bridges ? R.string.open : R.string.remove), i % 2 == 0);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // bridges is captured as final, so a row keeps the behaviour that was
                        // chosen when the list was built.
                        if (bridges) {
                            openBridge(holder.serialNumber);
                        } else {
                            removeFromRepeater(holder);
                        }
                    }
                });
            }
        }

        private void openBridge(String bridgeId) {
            Intent intent = new Intent(getActivity(), InfrastructureActivity.class);
            intent.putExtra("infrastructure_id", bridgeId);
            startActivity(intent);
        }

        /**
         * The meter is looked up again at click time rather than taken from when the list was
         * built. If either record is missing or of the wrong class, only a failure toast is shown
         * and no command is sent.
         */
        private void removeFromRepeater(DiscoveredDevice repeaterDevice) {
            final ExtendedRecord repeater = asRepeaterRecord(repeaterDevice);
            final MeterReading meter = asMeterReading(networkManager.getMeter(meterId));
            if (repeater == null || meter == null) {
                Toast.makeText(getActivity(), R.string.command_failed, Toast.LENGTH_LONG).show();
                return;
            }
            runCommand(getActivity(), new RepeaterCommand() {
                @Override
                public void run() throws Exception {
                    networkManager.removeMeterFromRepeater(repeater, meter);
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled pick, a missing result intent or a foreign request code is handed on
            // unchanged.
            if (requestCode != REQUEST_CODE_SELECT_DEVICE || resultCode != Activity.RESULT_OK || data == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            String holderId = data.getStringExtra("deviceId");
            // A picked bridge is opened rather than sent a command, so no meter lookup is needed
            // on this path.
            if (targetType == DeviceType.READy4GBridge) {
                openBridge(holderId);
                return;
            }
            // The picked id is resolved as a repeater, and both records must be present and of the
            // expected classes before the add command is built.
            final ExtendedRecord repeater = asRepeaterRecord(networkManager.getRepeater(holderId));
            final MeterReading meter = asMeterReading(networkManager.getMeter(meterId));
            if (repeater == null || meter == null) {
                Toast.makeText(getActivity(), R.string.failed_to_add_meter, Toast.LENGTH_LONG).show();
                return;
            }
            runCommand(getActivity(), new RepeaterCommand() {
                @Override
                public void run() throws Exception {
                    // Adds the single picked meter, wrapped in a one-element list because the add
                    // call takes a list.
                    networkManager.addMetersToRepeater(repeater, Collections.singletonList(meter));
                }
            });
        }
    }

    /**
     * A repeater with its meter slots (free slots offer to add a meter), uninstall and change of
     * transmission mode.
     */
    public static class RepeaterFragment extends Fragment {
        /**
         * This field is not assigned in this file. Every path that uses it first checks it for
         * null, or goes through currentRepeater, which checks it.
         */
        NetworkManager networkManager;

        private String repeaterId;
        private View root;

        public static RepeaterFragment newInstance(String repeaterId) {
            RepeaterFragment fragment = new RepeaterFragment();
            Bundle args = new Bundle();
            args.putString("repeater_id", repeaterId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((App) requireContext().getApplicationContext()).getAppDatabase().inject(this);
            repeaterId = requireArguments().getString("repeater_id");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            root = inflater.inflate(R.layout.fragment_network_device_view, container, false);
            // The shared layout's add button is relabelled here as the uninstall action.
            Button uninstall = root.findViewById(R.id.network_device_add_button);
            uninstall.setText(R.string.uninstall_repeater);
            uninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The repeater is fetched when the button is clicked. currentRepeater already
                    // shows a failure toast on null, so a null result here just ends the click.
                    final ExtendedRecord repeater = currentRepeater();
                    if (repeater != null) {
                        runCommand(getActivity(), new RepeaterCommand() {
                            @Override
                            public void run() throws Exception {
                                networkManager.uninstallRepeater(repeater);
                            }
                        });
                    }
                }
            });
            // The shared layout's action button, hidden for meters, carries the transmission mode
            // change here.
            Button mode = root.findViewById(R.id.network_device_action_button);
            mode.setText(R.string.change_transmission_mode);
            mode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ExtendedRecord repeater = currentRepeater();
                    if (repeater != null) {
                        runCommand(getActivity(), new RepeaterCommand() {
                            @Override
                            public void run() throws Exception {
                                networkManager.changeTransmissionMode(repeater);
                            }
                        });
                    }
                }
            });
            return root;
        }

        @Override
        public void onResume() {
            super.onResume();
            show();
        }

        /**
         * Shows the failure toast itself when the manager is unset or the repeater is missing or
         * not an ExtendedRecord, so callers only need to check for null.
         */
        private ExtendedRecord currentRepeater() {
            ExtendedRecord repeater = networkManager != null ? asRepeaterRecord(networkManager.getRepeater(repeaterId)) : null;
            if (repeater == null) {
                Toast.makeText(getActivity(), R.string.command_failed, Toast.LENGTH_LONG).show();
            }
            return repeater;
        }

        private void show() {
            if (root == null || networkManager == null) {
                return;
            }
            DiscoveredDevice device = networkManager.getRepeater(repeaterId);
            ExtendedRecord repeater = asRepeaterRecord(device);
            ((TextView) root.findViewById(R.id.network_device_title)).setText(repeaterId);
            ((TextView) root.findViewById(R.id.network_device_info)).setText(repeater == null ? getString(R.string.unknown)
                    : repeater.isEnabled() ? device.deviceInfo : getString(R.string.repeater_inactive));
            LinearLayout links = root.findViewById(R.id.network_device_links);
            links.removeAllViews();
            // Without a repeater record there are no slots to list, so the cleared list stays
            // empty.
            if (repeater == null) {
                return;
            }
            // One counter runs across both loops, so the striping carries on from the filled slots
            // into the free ones. For example, with two filled slots the first free slot is row 2
            // and gets true.
            int row = 0;
            if (repeater.slotList != null) {
                for (final RecordEntry slot : repeater.slotList) {
                    // The slot owner's label is used both as the row text and as the id for the
                    // signal lookup.
                    final String meterId = slot.owner.label;
                    View item = RepeaterLinkItemFactory.createListItem(getActivity(), links, meterId,
                            signal(networkManager.getMeter(meterId)), getString(R.string.remove), row++ % 2 == 0);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final ExtendedRecord current = currentRepeater();
                            // Removal needs a fresh repeater record and a slot owner that is a
                            // MeterReading; for any other owner the click does nothing beyond what
                            // currentRepeater shows.
                            if (current != null && slot.owner instanceof MeterReading) {
                                runCommand(getActivity(), new RepeaterCommand() {
                                    @Override
                                    public void run() throws Exception {
                                        networkManager.removeMeterFromRepeater(current, (MeterReading) slot.owner);
                                    }
                                });
                            }
                        }
                    });
                }
            }
            // One "add" row per remaining slot, so a full repeater shows only its filled slots.
            for (int i = 0; i < repeater.remainingSlots(); i++) {
                View item = RepeaterLinkItemFactory.createListItem(getActivity(), links, getString(R.string.repeater_free_slot),
                        null, getString(R.string.add), row++ % 2 == 0);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the picker listing meters, with Repeater as the target type and
                        // this repeater as the device the pick belongs to.
                        selectDevice(RepeaterFragment.this, DeviceType.Meter, DeviceType.Repeater, repeaterId);
                    }
                });
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE_SELECT_DEVICE || resultCode != Activity.RESULT_OK || data == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            // The repeater is re-fetched when the result arrives, not taken from when the picker
            // was opened.
            final ExtendedRecord repeater = currentRepeater();
            final MeterReading meter = asMeterReading(networkManager.getMeter(data.getStringExtra("deviceId")));
            if (repeater == null || meter == null) {
                Toast.makeText(getActivity(), R.string.failed_to_add_meter, Toast.LENGTH_LONG).show();
                return;
            }
            runCommand(getActivity(), new RepeaterCommand() {
                @Override
                public void run() throws Exception {
                    networkManager.addMetersToRepeater(repeater, Collections.singletonList(meter));
                }
            });
        }
    }
}
