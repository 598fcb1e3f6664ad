/*
 * Shows discovered devices that are MTU meter-side radio converters and lets the user pick one,
 * narrowing the list by typed or scanned serial numbers. Devices come from networkManager through
 * getAllDevices, and accepts keeps only those that pass its checks. A scanned barcode is turned
 * into a serial number and written into the search view, which filters the same way typing does.
 * The help view is shown only while the list view is not shown. The host context must implement
 * SelectMtuListener, which receives the chosen device's serial number and alias.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.devices.DeviceType;
import com.selvomex.readyapp.devices.DiscoveredDevice;
import com.selvomex.readyapp.ui.C2ListFragment;
import com.selvomex.readyapp.ui.QRscanActivity;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.CodeParser;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.MeterRepository;

import app.util.AppLog;
import app.util.PermissionHelper;
import app.meter.reader.model.DeviceAddress;
import app.meter.reader.model.NamedReading;
import app.devices.MeterModel;

import java.util.List;

/**
 * Show list of MTUs the user can choose.
 */
public class SelectMtuListFragment extends C2ListFragment {
    /**
     * Set in onAttach and cleared in onDetach, so it is null outside the attached period;
     * onListItemClick checks for that.
     */
    private SelectMtuListener selectListener;
    private View helpView;
    private SearchView searchView;

    MeterRepository meterRepository;

    public static SelectMtuListFragment newInstance() {
        return new SelectMtuListFragment();
    }

    public SelectMtuListFragment() {
        super(false);
    }


    /**
     * Help is shown only while the view from getListView() is not shown. The method does nothing until both
     * views exist.
     */
    private void updateHelpVisibility() {
        if (helpView!=null && getListView()!=null) {
            boolean hidden = !getListView().isShown();
            helpView.setVisibility(hidden ? View.VISIBLE : View.GONE);
        }
    }

    private void launchBarcodeScanner() {
        // Request code 2 must match the check in the permission-result handler, and 3 must match
        // case 3 in onActivityResult. When this returns false, the scanner starts only from
        // that handler.
        if (PermissionHelper.requestCameraPermission(this, 2)) {
            Intent intent = new Intent(getActivity(), QRscanActivity.class);
            intent.putExtra("requestCode", 3);
            startActivityForResult(intent, 3);
        }

    }


    @Override
    protected void onDataChanged() {
        // not used
    }

    @Override
    protected List<DiscoveredDevice> getAllDevices() {
        // Returns every radio converter that networkManager reports; accepts narrows these by
        // serial number, validity, type and meter model.
        return networkManager.getRadioConverters();
    }

    public void setupSearchListener() {
        // Typing and submitting both filter the list. Submit also hides the keyboard, and returns
        // false when getContext() is null.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                setSearchText(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (getContext() == null) {
                    return false;
                }
                setSearchText(query);
                AndroidUtils.hideKeyboard(getContext(), searchView);
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If getContext() is null, injection is skipped and meterRepository stays unset unless
        // SelectMtuListFragmentUtil sets it.
        if (getContext()!=null) {
            App app = (App) getContext().getApplicationContext();
            app.getAppDatabase().inject(this);
        }
    }

    @Override
    public void setSearchText(String searchText) {
        super.setSearchText(searchText);
        // After the base class applies the filter, the list may switch between shown and hidden,
        // so help visibility is recomputed here.
        updateHelpVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_mtu_list, container, false);

        helpView = view.findViewById(R.id.mtu_search_help);
        searchView =  view.findViewById(R.id.search_view);
        // Must run after searchView is assigned above, because the listener is attached to that
        // field and a null field would throw.
        setupSearchListener();

        ImageButton scanMTUButton = view.findViewById(R.id.id_search_button);
        scanMTUButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBarcodeScanner();
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2, which launchBarcodeScanner uses, restarts the scan. It calls
        // launchBarcodeScanner again, which checks the permission once more before opening the
        // scanner.
        if (PermissionHelper.isGranted(requestCode, grantResults, requestCode) &&
                requestCode == 2) {
            launchBarcodeScanner();
        }
    }


    @Override
    protected boolean accepts(DiscoveredDevice device) {
        // Rejects devices with no serial number, devices not marked valid, and any type other than
        // RadioConverterMeterSide. A valid meter-side converter is still rejected unless its
        // meterType is a NamedReading whose value is MeterModel.MTU.
        if (device.serialNumber == null || !device.valid ||
            device.deviceType!=DeviceType.RadioConverterMeterSide) {
            return false;
        }
        DeviceAddress deviceAddress = device.meterType;
        return deviceAddress instanceof NamedReading && ((NamedReading) deviceAddress).value == MeterModel.MTU;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with no data are ignored whatever their code, and results other than RESULT_OK
        // are ignored too.
        if (data == null) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Return from barcode scanner
                case 3:
                    if (data.getExtras() == null) {
                        return;
                    }

                    // The scanner activity returns its text under the "meter_barcode" extra; a
                    // missing or blank value ends handling here.
                    String barcode = data.getExtras().getString("meter_barcode");

                    AppLog.logInfo("SelectMTUListFragment", "Scanned barcode returned: " + barcode);
                    if (TextUtils2.isNullOrBlank(barcode)) {
                        return;
                    }

                    String serialNumber = CodeParser.extractTrailingCode(barcode);

                    AppLog.logInfo("SelectMTUListFragment", "Serial number extracted from barcode: " + serialNumber);

                    // Passing true submits the query, so onQueryTextSubmit runs: it filters the
                    // list by the extracted serial and hides the keyboard.
                    searchView.setQuery(serialNumber, true);
                    break;
                default:
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SelectMtuListener) {
            selectListener = (SelectMtuListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SelectMTUListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        selectListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DiscoveredDevice device = getDevice(position);
        // Scanning is stopped on every click, even when selectListener is null and the selection
        // is not passed on.
        networkManager.stopSnoos();

        if (selectListener !=null) {
            selectListener.onMtuSelected(device.serialNumber, device.alias);
        }
    }

    /**
     * The host context must implement this; otherwise onAttach throws a RuntimeException.
     */
    public interface SelectMtuListener {
        void onMtuSelected(String serial,String alias);
    }
}
